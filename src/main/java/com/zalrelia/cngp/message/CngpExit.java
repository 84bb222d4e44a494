package com.zalrelia.cngp.message;

import java.io.PrintWriter;

/**
 * CngpExitクラス<br>
 * 注記：ペイロードなし
 */
public final class CngpExit extends CngpPacket {

    /**
     * コンストラクタです。<br>
     */
    public CngpExit() {

        /* スーパークラスのメソッドを呼び出します */
        super(6, 0);
    }

    /**
     * コンストラクタです。<br>
     */
    public CngpExit(CngpPacket other) {
        
        /* スーパークラスのメソッドを呼び出します */
        super(other);
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#encodeBody()
     */
    public final void encodeBody() {
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#decodeBody()
     */
    public final void decodeBody() {
    }

    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#setup()     */
    public final void setup() {
    }

    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#teardown()     */
    public final void teardown() {
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#dump(java.io.PrintWriter)
     */
    public final void dump(PrintWriter out) {
        
        // The exit request has no body. encodeBody and decodeBody add no bytes, so the dump has
        // nothing to list.
        out.println("CNGPExit.dump : no parameters !");
    }
}
