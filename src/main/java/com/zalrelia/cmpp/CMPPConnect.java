package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * CMPP_CONNECT (command id 1), the login of 2.0 and 3.0: Source_Addr(6) AuthenticatorSource(16)
 * Version(1) Timestamp(4). The version is 0x20 unless the session sets another one (0x30 for 3.0,
 * 0/1 for the Asiainfo roles).
 */
public final class CMPPConnect extends CmppPacket {
    /** Source_Addr: the account (SP id) */
    public String sourceAddr;

    /** AuthenticatorSource: MD5 digest of the login */
    public byte[] authenticator;

    /** Version: 0x20 for CMPP 2.0, 0x30 for 3.0 */
    public byte version = 0x20;

    /** Timestamp: MMDDhhmmss as an int, the time the digest was built with */
    public int payload;

    public CMPPConnect() {
        super(1, 0);
    }

    /**
     * The argument is the sequence.
     */
    public CMPPConnect(final int sequence) {
        super(1, sequence);
    }

    public CMPPConnect(final CmppPacket parent) {
        super(parent);
    }

    /**
     * The account fits in 6 bytes and the digest has 16.
     */
    public final boolean isValid() {
        if (this.sourceAddr == null || this.sourceAddr.length() > 6) {
            Logger.log("CMPPConnect.isValid : invalid source_addr !", 17179869184L, "CMPP_CONNECT");
            return false;
        }
        if (this.authenticator == null || this.authenticator.length != 16) {
            Logger.log("CMPPConnect.isValid : invalid authenticator_source !", 17179869184L, "CMPP_CONNECT");
            return false;
        }
        return true;
    }

    /**
     * decodeBody reads these fields in the same order.
     */
    public final void encodeBody() throws PacketException {
        writeFixedString(this.sourceAddr, 6);
        writeFixedBytes(16, this.authenticator);
        writeByte(this.version);
        writeInt(this.payload);
    }

    public final void decodeBody() throws PacketException {
        this.sourceAddr = readFixedString(6);
        this.authenticator = readBytes(16);
        this.version = readByte();
        this.payload = readInt();
    }

    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("CMPPConnect.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        sb.append("\tsource_addr = \"").append(this.sourceAddr).append("\"").append(Constants.LINE_SEPARATOR);
        sb.append("\tauthenticator_source = 0x").append(Hex.toHex(this.authenticator)).append(Constants.LINE_SEPARATOR);
        sb.append("\tversion = 0x").append(Hex.toHex(this.version)).append(Constants.LINE_SEPARATOR);
        sb.append("\ttimestamp = ").append(this.payload).append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }

}
