package com.zalrelia.cngp.message;

import java.io.PrintWriter;

/**
 * CNGP active test package.
 */
public final class CngpActiveTest extends CngpPacket {
    /**
     * Constructor.
     */
    public CngpActiveTest() {
        super(4, 0);
    }
    
    public CngpActiveTest(CngpPacket pkt) {
        super(pkt);
    }

    /**
     * The active test has no fields of its own, so there is nothing to encode or decode.
     */
    public void encodeBody() {
    }

    public void decodeBody() {
    }

    public void setup() {
        ;
    }

    public void teardown() {
        ;
    }
    
    /**
     * Prints the parameters of this packet to the writer.
     */
    public void dump(PrintWriter out) {
        out.println("CNGPActiveTest.dump : no parameters !");
    }
}
