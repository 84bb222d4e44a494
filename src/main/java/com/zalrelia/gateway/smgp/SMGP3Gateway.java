package com.zalrelia.gateway.smgp;

import com.zalrelia.Log;
import com.zalrelia.Text;
import com.zalrelia.packet.Packet;
import com.zalrelia.protocol.smgp.Smgp3Submit;
import com.zalrelia.protocol.smgp.Smgp3Deliver;
import com.zalrelia.smgp.SmgpPacket;
import com.zalrelia.core.session.Session;
import com.zalrelia.core.session.SessionNames;
import com.zalrelia.smgp.session.Smgp3Session;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.convert.PacketConverter;
import com.zalrelia.message.convert.submit.SubmitConverter;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

import java.io.File;

/**
 * SMGP3 variant of SmgpGateway: it builds Smgp3Submit and Smgp3Deliver packets and carries the
 * message type through the extension properties.
 */
public final class SMGP3Gateway
        extends SmgpGateway {

    public SMGP3Gateway(String gwName) {
        // Uses "gateway.smgp3" as the definition name, where the public SmgpGateway constructor
        // would use "gateway.smgp".
        this("gateway.smgp3", gwName);
    }

    private SMGP3Gateway(String defName, String gwName) {
        super(defName, gwName);
    }

    @Override
    public final Session createSession(int smid, String ssid) {
        // Example: gateway name "gw1" and smid 7 give the logger name "gw1.session[7]".
        String loggerName =
                new StringBuffer()
                        .append(getName())
                        .append(".session")
                        .append("[")
                        .append(Text.valueOf(smid))
                        .append("]")
                        .toString();
        // Only a valid ssid gets an Smgp3Session; any other value is passed to the base class.
        if (SessionNames.isValid(ssid)) {
            Smgp3Session sess =
                    new Smgp3Session(ssid, loggerName);
            // 设置会话序列号
            sess.setSerial(smid);
            // 设置会话消息记录
            String dirName = Text.valueOf(smid);
            // Each session records into its own subdirectory named by smid, e.g. data directory/7.
            sess.setRecordDirectory(new File(getDataDirectory(), dirName));
            return sess;
        }
        return super.createSession(smid, ssid);
    }

    @Override
    protected final Packet getRequest(Envelope msg) {
        // Reports never take the submit path. When submit is disabled, or for a report, the
        // message becomes a deliver if deliver is enabled.
        if (isSubmitEnabled() && (!msg.isReport())) {
			/* this msg go to this gateway */
            msg.setOutbound(true);
            SmgpPacket request;
            {
				/* translate msg to a request */
                Smgp3Submit req = new Smgp3Submit();
                req.content = msg.getContent().getContent();
                MessageBuilder extensions;
                MessageSender properties;
                // msgType is copied only when the properties exist and carry the "SMGP" flag;
                // otherwise the packet keeps its own default.
                if ((extensions = msg.getExtensions()) != null
                        && (properties = (MessageSender) extensions.get(false)) != null
                        && properties.getBoolean("SMGP", false)) {
                    req.msgType = properties.getByte("SMGP.submit_msg_type", (byte) 0);
                }
                // When conversion fails this returns null and no packet is produced.
                if (!PacketConverter.toPacket(msg, req)) {
                    return null;
                }
                request = req;
            }
            return request;
        } else if (isDeliverEnabled()) {
			/* this msg back from this gateway */
            String msgId;
            {
                // Every outgoing deliver takes a fresh id. A report stores it as its report id;
                // any other message stores it as its own id, together with the gateway alias.
                msgId = Text.valueOf(msgIdGenerator.next());
                if (msg.isReport()) {
                    msg.setReportMsgId(msgId);
                } else {
                    msg.setMsgId(msgId);
                    msg.setGateway(getAlias());
                }
                msg.setOutbound(false);
            }
            SmgpPacket response;
            {
				/* translate msg to a response */
                Smgp3Deliver rsp = new Smgp3Deliver();
                rsp.content = msg.getContent().getContent();
                MessageBuilder extensions;
                MessageSender properties;
                if ((extensions = msg.getExtensions()) != null
                        && (properties = (MessageSender) extensions.get(false)) != null
                        && properties.getBoolean("SMGP", false)) {
                    rsp.msgType = properties.getByte("SMGP.submit_msg_type", (byte) 0);
                }
                if (!PacketConverter.toPacket(msg, rsp)) {
                    return null;
                }
                response = rsp;
            }
            return response;
        } else {
            Log.write(
                    new StringBuffer()
                            .append("SMGP3Gateway")
                            .append("(")
                            .append(getName())
                            .append(")")
                            .append(".")
                            .append("getRequest")
                            .append(" : ")
                            .append("message is not exportable !")
                            .toString(),
                    36028798092705792L
            );
        }
        return null;
    }

    @Override
    protected final Envelope getMessage(Packet req) {
        // The casts below assume the packet class matches commandId; a mismatch throws
        // ClassCastException.
        SmgpPacket r = (SmgpPacket) req;
        if (r.commandId == 2) {
            Smgp3Submit submit = (Smgp3Submit) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(submit.status);
            msg.setGateway(getName());
            // assign a new message id to the submit
            PacketHeader header = msg.getHeader();
            // The id is drawn before conversion, so lastMsgId advances even when null is returned.
            // getResponse puts this value into the submit reply.
            lastMsgId = msgIdGenerator.next();
            header.setId(Text.valueOf(lastMsgId));
            msg.getContent().setValue(submit.content);
            MessageBuilder extensions;
            MessageSender properties;
            if ((extensions = msg.getExtensions()) != null
                    && (properties = (MessageSender) extensions.get(true)) != null) {
                properties.setBoolean("CMPP", true);
                properties.setMsgType(submit.msgType);
            }
            if (!SubmitConverter.toMessage(msg, submit)) {
                return null;
            }
            return msg;
        } else if (r.commandId == 3) {
            Smgp3Deliver deliver = (Smgp3Deliver) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(deliver.status);
            msg.setGateway(getName());
            msg.getContent().setValue(deliver.content);
            MessageBuilder extensions;
            MessageSender properties;
            if ((extensions = msg.getExtensions()) != null
                    && (properties = (MessageSender) extensions.get(true)) != null) {
                // The "SMGP" flag is what lets getRequest copy msgType back when this message is
                // sent on.
                properties.setBoolean("SMGP", true);
                properties.setMsgType(deliver.msgType);
            }
            if (!PacketConverter.toMessage(msg, deliver)) {
                return null;
            }
            return msg;
        } else {
            Log.write(
                    new StringBuffer()
                            .append("SMGP3Gateway")
                            .append("(")
                            .append(getName())
                            .append(")")
                            .append(".")
                            .append("getMessage")
                            .append(" : ")
                            .append("fail to get message from packet !")
                            .toString(),
                    36028798092705792L
            );
        }
        return null;
    }
}
