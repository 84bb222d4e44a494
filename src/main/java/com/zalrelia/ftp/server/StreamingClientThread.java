/*
 * Handles order relation files for a streaming FTP client. processTag turns each
 * orderRelationUpdateInfo child of a parsed request into an OrderRelationPacket, converts it to an
 * Envelope stamped with the gateway session's group and gateway ids and a random message id, and
 * hands it to the session when the owner is ready. processResponse rewrites the same Config into
 * an orderRelationUpdateNotifyReturn document. It writes that document to a ".RSP" file beside the
 * ".REQ" request, uploads it to remotePath, and deletes the local copy.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.RandomStrings;
import com.zalrelia.config.Config;
import com.zalrelia.config.order.relation.OrderRelationUpdate;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.codec.packet.PacketConverter;
import com.zalrelia.protocol.order.OrderRelationPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

public final class StreamingClientThread extends ClientThread {

    protected final boolean processTag(Config config) {
        // Both ids stay null unless the session is a GatewaySession, in which case the service
        // code below is set to null and the origin is left unchanged.
        String groupId = null;
        String gatewayId = null;
        if(session instanceof GatewaySession) {
            groupId = ((GatewaySession)session).getGroupId();
            gatewayId = ((GatewaySession)session).getGatewayId();
        }
        try {
            for (Enumeration e = config.getChildren("orderRelationUpdateInfo"); e.hasMoreElements();) {
                Config ec = (Config) e.nextElement();
                OrderRelationUpdate ou = new OrderRelationUpdate();
                ou.parse(ec);
                ou.subStreamingNo = ec.getString("\\SUBStreamingNo", null);
                OrderRelationPacket p = new OrderRelationPacket();
                p.load(ou);
                Logger.dump(p, 4503617075675136L);
                Envelope envelope = new Envelope();
                if (!PacketConverter.convert(envelope, p)) {
                    Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                           "fail to get message of packet !", 36028797287399424L);
                    // A child whose packet cannot be converted is skipped, and the remaining
                    // children are still processed.
                    continue;
                }
                ServiceInfo serviceInf = envelope.getServiceInfo();
                serviceInf.setServiceCode(groupId);
                if (gatewayId != null
                    && gatewayId.length() > 0) {
                    envelope.setOrigin(gatewayId);
                }
                // Each envelope gets a fresh 20-character random id, so children from the same
                // file are told apart in the log.
                envelope.setMessageId(RandomStrings.generate(20));
                // When the owner is not ready the message is only logged and dropped, and the
                // method still returns true.
                if(session.isOwnerReady()) {
                    session.openAdapter(envelope);
                    Logger.log("Message(" + envelope.getMessageId() + ")@" + getName() + " : " +
                           "message was input !", 8589934592L);
                } else {
                    Logger.log("Message(" + envelope.getMessageId() + ")@" + getName() + " : " +
                           "fail to input message !", 8589934592L);
                }
            }
        } catch(Exception ex) {
            // An exception in any child stops the loop and returns false; envelopes already handed
            // to the session stay handed off.
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    ex.getMessage(), 36028797287399424L);
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    "unexpected exit !", 36028797287399424L);
            return false;
        }
        return true;
    }

    protected final boolean processResponse(File f,
                                                 Config config) {
        // A missing or empty streamingNo stops the response before any file is written.
        String streamingNo = config.getString("\\streamingNo", null);
        if(streamingNo == null
           || streamingNo.length() <= 0) {
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    "fail to get streaming no !", 36028797287399424L);
            return false;
        }
        String fn = f.getAbsolutePath();
        if(!fn.endsWith(".REQ")) {
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    "invalid suffix of file(" + fn + ") !", 36028797287399424L);
            return false;
        }
        if(fn.length() < 4) {
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    "invalid name of file(" + fn + ") !", 36028797287399424L);
            return false;
        }

        // Swaps the last four characters for the response suffix, so "/data/in/A1.REQ" becomes
        // "/data/in/A1.RSP" in the same directory.
        fn = fn.substring(0, fn.length() - 4) + ".RSP";
        File rspFile = new File(fn);
        // The Config passed in is changed in place. Request elements are removed, and the prefix,
        // result code and root name are reset, so the caller's object holds the response form
        // afterwards.
        try {
            // strip request-only elements
            config.remove("timestamp");
            while((config.remove("orderRelationUpdateInfo")) != null);

            // update result
            config.setPrefix("ns3");
            // The result code is always 0 here, whatever happened to the messages in processTag.
            config.setInt("resultCode", 0);
            config.setName("orderRelationUpdateNotifyReturn");
            // write response to local file
            FileOutputStream fos = new FileOutputStream(fn);
            // Closing in finally releases the file even when a write fails, and the file is closed
            // before putFile reads it.
            try {
                ObjectSerializer.write(fos, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                ObjectSerializer.write(fos, config.toXml());
            } finally {
                fos.close();
            }
            // A failed upload is only logged: the local file is still deleted and the method
            // returns true.
            if(!super.putFile(remotePath, rspFile.getName(), rspFile)) {
                Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                        "fail to set remote file(" + rspFile.getName() + ") !", 36028797287399424L);
            } else {
                Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                        "remote file(" + rspFile.getName() + ") was set !", 4503599895805952L);
            }
            // A failed delete is logged at its own level and does not change the result.
            if(!rspFile.delete()) {
                Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                        "fail to delete local file(" + rspFile.getName() + ") !", 9007199523176448L);
            }
        } catch(Exception ex) {
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    ex.getMessage(), 36028797287399424L);
            Logger.log("SBELLFTPClientThread(" + getName() + ").doProcess : " +
                    "unexpected exit !", 36028797287399424L);
            return false;
        }
        return true;
    }

    public StreamingClientThread(FtpSession fs) {
        super(fs);
    }

}
