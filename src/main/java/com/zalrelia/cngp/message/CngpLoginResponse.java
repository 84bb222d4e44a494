/*
 * Holds a login response body: a 16-byte authenticator_server followed by a one-byte version.
 * version starts at 16 and is private, so within this class only decodeBody and readExternal
 * change it. The constructors either pass 0x80000001 and a sequence number to the superclass, with
 * 0 by default, or copy another packet. encodeBody and decodeBody keep the
 * authenticator-then-version order, and isValid requires the 16-byte authenticator before the
 * superclass check. writeExternal and readExternal store superclass state first and then the same
 * two fields in that order.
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
 * CngpLoginResponseクラス<br>
 */
public final class CngpLoginResponse extends CngpPacket {

    /** authenticator_server */
    public byte[] authenticatorServer = null;    
    
    /** version */
    private byte version = 16;
    
    /********************************************************************************/
    
    /**
     * コンストラクタです。<br>
     */
    public CngpLoginResponse() {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000001, 0);
    }

    /**
     * コンストラクタです。<br>
     * param sequenceNumber
     */
    public CngpLoginResponse(int sequenceNumber) {

        /* スーパークラスのメソッドを呼び出します */
        super(0x80000001, sequenceNumber);
    }

    /**
     * コンストラクタです。<br>
     * param other
     */
    public CngpLoginResponse(CngpPacket other) {
        
        /* スーパークラスのメソッドを呼び出します */
        super(other);
    }

    /* (非 Javadoc)
     * @see java.lang.Object#finalize()
     */
    public final void finalize() {

        /* スーパークラスのメソッドを呼び出します */
        super.finalize();

        // Drops the array reference once the superclass has finalized.
        this.authenticatorServer = null;
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#isValid()
     */
    public final boolean isValid() {

        // encodeBody writes this array with no width, so a length of exactly 16 keeps the encoded
        // body in line with the readBytes(16) in decodeBody. A null array fails here, and so does
        // a 15-byte one.
        if (this.authenticatorServer == null || this.authenticatorServer.length != 16) {
            Logger.log("CNGPLoginResponse.isValid : invalid authenticator_server length!", 17179869184L, "CNGP_LOGIN_RESPONSE");
            return false;
        }
        
        // The superclass check is consulted only after the authenticator check passes.
        return super.isValid();
    }

    /** 
     * パケットにエンコード化されたデータを書き込みます。<br>
     * @see com.zalrelia.protocol.Packet#encodeBody()     */
    public final void encodeBody() throws PacketException {
        
        /* authenticator_server を書き込みます */
        writeBytes(this.authenticatorServer);

        /* version を書き込みます */
        writeByte(this.version);
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#decodeBody()
     */
    public final void decodeBody() throws PacketException {

        /* authenticator_server を読み込みます */
        this.authenticatorServer = readBytes(16);
        
        /* version を読み込みます */
        this.version = readByte();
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

        /* authenticator_server を保存します */
        ObjectSerializer.write(out, this.authenticatorServer);

        /* version を保存します */
        out.writeByte(this.version);
    }

    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#readExternal(java.io.ObjectInput)
     */
    public final void readExternal(ObjectInput in) throws IOException {

        /* スーパークラスのメソッドを呼び出します */
        super.readExternal(in);

        /* authenticator_server を復元します */
        this.authenticatorServer = (byte[]) Deserializer.read(in);

        /* version を復元します */
        this.version = in.readByte();
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#dump(java.io.PrintWriter)
     */
    public final void dump(PrintWriter out) {
        
        // The header line and both fields are collected in one buffer, each ended with
        // Constants.NEWLINE, and printed with one call.
        final StringBuffer sb = new StringBuffer();

        sb.append("CNGPLoginResponse.dump : show parameters !").append(Constants.NEWLINE);
        
        /* authenticator_server */
        sb.append("\tauthenticator_server = 0x").append(Hex.encode(this.authenticatorServer)).append(Constants.NEWLINE);
        
        /* version */
        sb.append("\tversion = 0x").append(Hex.encode(this.version)).append(Constants.NEWLINE);
        
        out.print(sb.toString());
    }
}
