/*
 * Holds a deliver response whose body is a single 10-byte msg_id. The constructors either pass
 * 0x80000003 and a sequence number to the superclass, with 0 when none is given, or copy another
 * packet. encodeBody and decodeBody write and read the id as exactly 10 bytes, and isValid rejects
 * an id that would not fit that field. writeExternal and readExternal store the superclass state
 * first and then the id, so both methods must keep that order. dump prints the id in hex.
 */
package com.zalrelia.cngp.message;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CngpDeliverResponseクラス<br>
 */
public final class CngpDeliverResponse extends CngpPacket {
    
    /** msg_id */
    public byte[] msgId;
    
    /********************************************************************************/
    
    /**
     * コンストラクタです。<br>
     */
    public CngpDeliverResponse() {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000003, 0);
    }

    /**
     * コンストラクタです。<br>
     * param sequenceNumber
     */
    public CngpDeliverResponse(int sequenceNumber) {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000003, sequenceNumber);
    }

    /**
     * コンストラクタです。<br>
     * param other
     */
    public CngpDeliverResponse(CngpPacket other) {
        
        /* スーパークラスのメソッドを呼び出します */
        super(other);
    }

    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#isValid()
     */
    public final boolean isValid() {

        // Null and every length other than 10 are rejected, because encodeBody writes msg_id into
        // a fixed 10-byte field; a 9-byte array, for example, fails here.
        if (this.msgId == null || this.msgId.length != 10) {
            Logger.log("CNGPDeliverResponse.isValid : invalid msg_id !", 17179869184L, "CNGP_DELIVER_RESPONSE");
            return false;
        }

        // Only the msg_id length is checked here, and the result does not consult the superclass
        // isValid.
        return true;
    }

    /** 
     * パケットにエンコード化されたデータを書き込みます。<br>
     * @see com.zalrelia.protocol.Packet#encodeBody()     */
    public final void encodeBody() throws PacketException {

        /* msg_id を書き込みます */
        writeBytes(10, this.msgId);
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#decodeBody()
     */
    public final void decodeBody() throws PacketException {
        
        /* msg_id を読み込みます */
        this.msgId = readBytes(10);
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
     * @see com.zalrelia.cngp.message.CngpPacket#writeExternal(java.io.ObjectOutput)
     */
    public final void writeExternal(ObjectOutput out) throws IOException {

        /* スーパークラスのメソッドを呼び出します */
        super.writeExternal(out);

        /* msg_id を保存します */
        ObjectSerializer.write(out, this.msgId);        
    }

    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#readExternal(java.io.ObjectInput)
     */
    public final void readExternal(ObjectInput in) throws IOException {

        /* スーパークラスのメソッドを呼び出します */
        super.readExternal(in);

        /* msg_id を復元します */
        this.msgId = (byte[]) Deserializer.read(in);
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#dump(java.io.PrintWriter)
     */
    public final void dump(PrintWriter out) {
        
        // Lines are collected in one buffer, each ended with Constants.NEWLINE, and printed with a
        // single call at the end.
        final StringBuffer sb = new StringBuffer();

        sb.append("CNGPDeliverResponse.dump : show parameters !").append(Constants.NEWLINE);

        /* msg_id */
        sb.append("\tmsg_id = 0x").append(Hex.encode(this.msgId)).append(Constants.NEWLINE);

        out.print(sb.toString());
    }
}
