/*
 * Holds a login request body: client_id, a 16-byte authenticator_client, login_mode, a 4-byte
 * timestamp and version. version starts at 16 and is overwritten by decoding or restoring. The
 * no-argument constructor passes 1 and sequence 0 to the superclass. encodeBody and decodeBody
 * handle the fields in one fixed order, with client_id as a 10-wide string and the authenticator
 * as 16 bytes. isValid checks the lengths and the mode range that this encoding relies on, then
 * defers to the superclass. writeExternal and readExternal persist superclass state first and then
 * the fields in wire order, so the two must stay in step. dump prints each field, with a label for
 * the mode.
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
 * CngpLoginクラス<br>
 */
public final class CngpLogin extends CngpPacket {

    /** client_id */
    public String clientId;
    
    /** authenticator_client */
    public byte[] authenticatorClient;
    
    /** login_mode */
    public byte loginMode;
    
    /** timestamp(4byte) */
    public int timestamp;
    
    /** version */
    public byte version = 16;
    
    /********************************************************************************/
    
    /**
     * コンストラクタです。<br>
     */
    public CngpLogin() {

        /* スーパークラスのメソッドを呼び出します */
        super(1, 0);
    }

    /**
     * コンストラクタです。<br>
     * param other
     */
    public CngpLogin(CngpPacket other) {
        
        /* スーパークラスのメソッドを呼び出します */
        super(other);
    }

    /* (非 Javadoc)
     * @see java.lang.Object#finalize()
     */
    public final void finalize() {

        /* スーパークラスのメソッドを呼び出します */
        super.finalize();

        // Releases the string and array references once the superclass has finalized; the
        // primitive fields need no clearing.
        this.clientId = null;
        this.authenticatorClient = null;
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#isValid()
     */
    public final boolean isValid() {

        // A null client_id passes this check. Only a string longer than the width of 10 given to
        // writeString and readString is rejected, so an 11-character id fails.
        if (this.clientId != null && this.clientId.length() > 10) {
            Logger.log("CNGPLogin.isValid : invalid client_id length !", 17179869184L, "CNGP_LOGIN");
            return false;
        }
        
        // encodeBody writes this array without a width, so exactly 16 bytes are required here to
        // match the readBytes(16) in decodeBody.
        if (this.authenticatorClient == null || this.authenticatorClient.length != 16) {
            Logger.log("CNGPLogin.isValid : invalid authenticator_client length !", 17179869184L, "CNGP_LOGIN");
            return false;
        }
        
        // loginMode is a signed byte, so the lower bound also rejects bytes such as 0x80 that read
        // as negative; only 0, 1 and 2 pass.
        if (this.loginMode < 0 || this.loginMode > 2) {
            Logger.log("CNGPLogin.isValid : invalid login_mode !", 17179869184L, "CNGP_LOGIN");
            return false;
        }
        
        // The field checks run first, so a failing field returns false before the superclass check
        // is ever reached.
        return super.isValid();
    }

    /** 
     * パケットにエンコード化されたデータを書き込みます。<br>
     * @see com.zalrelia.protocol.Packet#encodeBody()     */
    public final void encodeBody() throws PacketException {
        
        /* client_id を書き込みます */
        writeString(this.clientId, 10);

        /* authenticator_client を書き込みます */
        writeBytes(this.authenticatorClient);

        /* login_mode を書き込みます */
        writeByte(this.loginMode);
        
        /* timestamp を書き込みます */
        writeInt(this.timestamp);
        
        /* version を書き込みます */
        writeByte(this.version);
    }
    
    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#decodeBody()
     */
    public final void decodeBody() throws PacketException {
        
        /* client_id を読み込みます */
        this.clientId = readString(10);
        
        /* authenticator_client を読み込みます */
        this.authenticatorClient = readBytes(16);
        
        /* login_mode を読み込みます */
        this.loginMode = readByte();
        
        /* timestamp を読み込みます */
        this.timestamp = readInt();
        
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

        /* client_id を保存します */
        ObjectSerializer.write(out, this.clientId);

        /* authenticator_client を保存します */
        ObjectSerializer.write(out, this.authenticatorClient);

        /* login_mode を保存します */
        out.writeByte(this.loginMode);
        
        /* timestamp を保存します */
        out.writeInt(this.timestamp);
        
        /* version を保存します */
        out.writeByte(this.version);       
    }

    /* (非 Javadoc)
     * @see com.zalrelia.cngp.message.CngpPacket#readExternal(java.io.ObjectInput)
     */
    public final void readExternal(ObjectInput in) throws IOException {

        /* スーパークラスのメソッドを呼び出します */
        super.readExternal(in);

        /* client_id を復元します */
        this.clientId = (String) Deserializer.read(in);

        /* authenticator_client を復元します */
        this.authenticatorClient = (byte[]) Deserializer.read(in);
        
        /* login_mode を復元します */
        this.loginMode = in.readByte();
        
        /* timestamp を復元します */
        this.timestamp = in.readInt();
        
        /* version を復元します */
        this.version = in.readByte();        
    }

    /* (非 Javadoc)
     * @see com.zalrelia.protocol.Packet#dump(java.io.PrintWriter)
     */
    public final void dump(PrintWriter out) {
        
        // The whole dump is built in one buffer so that it is printed with a single call at the
        // end.
        final StringBuffer sb = new StringBuffer();

        sb.append("CNGPLogin.dump : show parameters !").append(Constants.NEWLINE);
        
        /* client_id */
        sb.append("\tclient_id = \"").append(this.clientId).append("\"").append(Constants.NEWLINE);
        
        /* authenticator_client */
        sb.append("\tauthenticator_client = 0x").append(Hex.encode(this.authenticatorClient)).append(Constants.NEWLINE);
        
        /* login_mode */
        sb.append("\tlogin_mode = ").append(this.loginMode).append(" (");
        // Appends a label after the numeric mode; for example, 2 prints as "login_mode = 2
        // (transceiver)". Any value outside 0..2, negatives included, prints "reserve", even
        // though isValid would reject it.
        switch (this.loginMode) {
        case 0 :
            sb.append("transmitter");
            break;
        case 1 :
            sb.append("receiver");
            break;
        case 2 :
            sb.append("transceiver");
            break;
        default :
            sb.append("reserve");
            break;
                    
        }
        sb.append(")").append(Constants.NEWLINE);
        
        /* timestamp */
        sb.append("\ttimestamp = 0x").append(Hex.encode(this.timestamp)).append(Constants.NEWLINE);
        
        /* version */
        sb.append("\tversion = 0x").append(Hex.encode(this.version)).append(Constants.NEWLINE);
        
        // print is used rather than println because every appended line already ends with
        // Constants.NEWLINE.
        out.print(sb.toString());
    }
}
