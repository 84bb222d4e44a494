/*
 * A cancel response with no body: encodeBody and decodeBody do nothing and dump prints a fixed
 * note. Constructors pass 0x80000007 and a sequence, 0 by default, to ResponsePacket, or copy a
 * header.
 */
package com.zalrelia.smias;

import java.io.PrintWriter;

public final class SMIASCancelResponse extends ResponsePacket {

    public SMIASCancelResponse() {
        super(0x80000007, 0);
    }

    public SMIASCancelResponse(int sequence) {
        super(0x80000007, sequence);
    }

    public SMIASCancelResponse(ResponsePacket header) {
        super(header);
    }

    public final void encodeBody() {
    }

    public final void decodeBody() {
    }

    public final void dump(PrintWriter out) {
        out.println("SMIASCancelResponse.dump : no parameters !");
    }
}
