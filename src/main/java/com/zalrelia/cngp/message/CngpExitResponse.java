package com.zalrelia.cngp.message;

import java.io.PrintWriter;

/**
 * CngpExitResponseクラス<br>
 * 注記：ペイロードなし
 */
public final class CngpExitResponse extends CngpPacket {

    /**
     * コンストラクタです。<br>
     */
    public CngpExitResponse() {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000006, 0);
    }

    /**
     * コンストラクタです。<br>
     */
    public CngpExitResponse(int sequenceNumber) {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000006, sequenceNumber);
    }

    /**
     * コンストラクタです。<br>
     */
    public CngpExitResponse(CngpPacket other) {
        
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
        
        // This packet has no body. Encode and decode add nothing past what CngpPacket handles, so
        // the dump has no fields to list.
        out.println("CNGPExitResponse.dump : no parameters !");
    }
}
