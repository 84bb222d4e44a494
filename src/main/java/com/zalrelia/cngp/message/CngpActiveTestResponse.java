package com.zalrelia.cngp.message;

import java.io.PrintWriter;

/**
 * CngpActiveTestResponseクラス<br>
 * 注記：ペイロードなし
 */
public final class CngpActiveTestResponse extends CngpPacket {
    
    /** コンストラクタです。<br> */
    public CngpActiveTestResponse() {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000004, 0);
    }

    /** コンストラクタです。<br> */
    public CngpActiveTestResponse(int sequenceNumber) {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000004, sequenceNumber);
    }

    /** コンストラクタです。<br> */
    public CngpActiveTestResponse(CngpPacket other) {
        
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
        
        // This packet has no body, so encodeBody and decodeBody add no bytes. The constructors
        // differ from other empty packets only in the command value passed to CngpPacket.
        out.println("CNGPActiveTestResponse.dump : no parameters !");
    }
}
