package com.zalrelia.smias;

import java.io.PrintWriter;

public final class SMIASCancelResponse extends SMIASPdu {

    public SMIASCancelResponse() {
        super(0x80000007, 0);
    }

    public SMIASCancelResponse(int sequence) {
        super(0x80000007, sequence);
    }

    public SMIASCancelResponse(SMIASPdu header) {
        super(header);
    }

    /**
     * Both hooks stay empty because this PDU has no parameters, as dump reports.
     */
    public final void prepareHeader() {
    }

    public final void setDefaults() {
    }

    public final void dump(PrintWriter out) {
        out.println("SMIASCancelResponse.dump : no parameters !");
    }
}
