/*
 * Carries the 10-byte message ID returned for a submit and converts it between the body bytes,
 * Java externalization and a dump. isValid checks only the ID and, unlike the deliver and submit
 * packets, does not call the parent check. dump splits the ID into the same 3-, 4- and 3-byte
 * big-endian parts that SequenceId builds.
 */
package com.zalrelia.cngp.message;

import com.zalrelia.Constants;
import com.zalrelia.ExternalReader;
import com.zalrelia.ExternalWriter;
import com.zalrelia.HexUtil;
import com.zalrelia.Logger;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CNGP submit response package.
 */
public final class CngpSubmitResponse extends CngpPacket {
    /**
     * Message ID.
     * byte[], length = 10.
     */
    public byte[] msgId;
    
    /**
     * Constructor.
     */
    public CngpSubmitResponse() {
        // 0x80000002 is the submit's command value 2 with the top bit set.
        super(0x80000002, 0);
    }

    /**
     * Passes err in the position the other constructor fills with 0.
     */
    public CngpSubmitResponse(int err) {
        super(0x80000002, err);
    }
    
    public CngpSubmitResponse(CngpPacket pkt) {
        super(pkt);
    }

    public boolean isValid() {
        if (msgId != null && msgId.length == 10)
            return true;
        
        Logger.log("CNGPSubmitResponse.isValid : invalid msg_id !", 17179869184L,
                "CNGP_SBUMIT_RESPONSE");
        return false;
    }
    
    public void encodeBody() throws PacketException {
        writeBytes(10, msgId);
    }

    public void decodeBody() throws PacketException {
        msgId = readBytes(10);
    }

    public void setup() {
        ;
    }

    public void teardown() {
        ;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ExternalWriter.write(out, msgId);
    }
    
    public void readExternal(ObjectInput in)
            throws IOException {
        super.readExternal(in);
        msgId = (byte[])ExternalReader.read(in);
    }
    
    /**
     * Prints the parameters of this packet to the writer.
     */
    public void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("CNGPSubmitResponse.dump : show parameters !")
          .append(Constants.LINE_SEPARATOR);
        // Split the message ID into its ID, time and sequence parts.
        StringBuffer ids = new StringBuffer();
        // Each part is assembled big-endian; for example bytes 00 00 2A give oid 42, and the four
        // time bytes print in hex. An ID that is null or shorter than 10 bytes leaves the
        // parentheses empty.
        if (msgId != null && msgId.length >= 10) {
            int oid = 0;
            for (int i = 0; i < 3; i++)
                oid = (oid << 8) | (msgId[i] & 0xff);
            ids.append(oid).append("|");
            int time = 0;
            for (int i = 3; i < 7; i++)
                time = (time << 8) | (msgId[i] & 0xff);
            ids.append(HexUtil.toHex(time)).append("|");
            int seq = 0;
            for (int i = 7; i < 10; i++)
                seq = (seq << 8) | (msgId[i] & 0xff);
            ids.append(seq);
        }
        sb.append("\tmsg_id = 0x").append(HexUtil.toHex(msgId)).append(" (")
          .append(ids.toString())
          .append(")").append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }
}
