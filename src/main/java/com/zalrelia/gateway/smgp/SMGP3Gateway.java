/*
 * Translates between message envelopes and the SMGP3 packet types, extending the base SMGP gateway
 * with its own session, submit and deliver classes. getRequest turns an envelope into an
 * SMGP3Submit or a Deliver3. getMessage turns an incoming packet back into an envelope. Both
 * directions also carry submit_msg_type and deal_result, moving them between packet fields and the
 * envelope's extension properties under "SMGP."-prefixed keys. On the outbound side these are read
 * only when the "SMGP" flag is true. Response building, message-id generation and the lastMsgId
 * hand-off to getResponse are inherited from SmgpGateway.
 */
package com.zalrelia.gateway.smgp;

import com.zalrelia.Log;
import com.zalrelia.Text;
import com.zalrelia.packet.Packet;
import com.zalrelia.smgp.SMGP3Submit;
import com.zalrelia.smgp.Deliver3;
import com.zalrelia.smgp.SmgpPacket;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.smgp.session.Smgp3Session;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.h.convert.SmgpConverter;
import com.zalrelia.smgp.submit.SmgpSubmitMessageWriter;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

import java.io.File;

public final class SMGP3Gateway
        extends SmgpGateway {

    /**
     * Passes "gateway.smgp3" as the definition name, so callers supply only the gateway name.
     */
    public SMGP3Gateway(String gwName) {
        this("gateway.smgp3", gwName);
    }

    private SMGP3Gateway(String defName, String gwName) {
        super(defName, gwName);
    }

    /**
     * Builds the logger name as getName(), ".session[", the text of smid and "]". A gateway named
     * gw with smid 7 thus logs as gw.session[7].
     */
    @Override
    public final AuthenticatedSession createSession(int smid, String ssid) {
        String loggerName =
                new StringBuffer()
                        .append(getName())
                        .append(".session")
                        .append("[")
                        .append(Text.valueOf(smid))
                        .append("]")
                        .toString();
        // Only an ssid that SessionRoles accepts gets an Smgp3Session. Any other ssid falls
        // through to the inherited createSession, which may build a plain SMGP client session.
        if (SessionRoles.hasRole(ssid)) {
            Smgp3Session sess =
                    new Smgp3Session(ssid, loggerName);
            // 设置会话序列号
            sess.setId(smid);
            // 设置会话消息记录
            String dirName = Text.valueOf(smid);
            // Each session records into a subdirectory of the gateway home named after its smid,
            // so sessions with distinct smids never share a directory.
            sess.setHome(new File(getHome(), dirName));
            return sess;
        }
        return super.createSession(smid, ssid);
    }

    /**
     * A non-report message goes out as an SMGP3Submit when the submit mask is set. Otherwise, when
     * the deliver mask is set, the message gets a freshly generated id and goes out as a Deliver3.
     * A null return means either that no branch applied or that the converter rejected the
     * message.
     */
    @Override
    protected final Packet getRequest(Envelope msg) {
        // A report can never take the submit branch; with both masks set it is sent as a deliver.
        if (isSubmitMaskSet() && (!msg.isReport())) {
			/* this msg go to this gateway */
            msg.setOutbound(true);
            SmgpPacket request;
            {
				/* translate msg to a request */
                SMGP3Submit req = new SMGP3Submit();
                req.msgContent = msg.getContent().getContent();
                MessageBuilder extensions;
                MessageSender properties;
                // get(false) is used on this reading side, and a null extensions object, a null
                // property set or a false "SMGP" flag all skip the copy. The two fields then keep
                // the packet's own defaults. Even when the copy runs, a missing key yields byte 0.
                if ((extensions = msg.getExtensions()) != null
                        && (properties = (MessageSender) extensions.get(false)) != null
                        && properties.getBoolean("SMGP", false)) {
                    req.submitMsgType = properties.getByte("SMGP.submit_msg_type", (byte) 0);
                    req.dealResult = properties.getByte("SMGP.deal_result", (byte) 0);
                }
                // The converter fills the rest of the submit from the envelope; when it returns
                // false the whole request is dropped.
                if (!SmgpConverter.fillSubmitRequest(msg, req)) {
                    return null;
                }
                request = req;
            }
            return request;
        } else if (isDeliverMaskSet()) {
			/* this msg back from this gateway */
            String msgId;
            {
                // Each call draws a new id from the shared generator. A report stores it as its
                // report message id and leaves its gateway untouched. An ordinary message stores
                // it as its own id and is stamped with this gateway's name.
                msgId = Text.valueOf(msgIdGenerator.toBytes());
                if (msg.isReport()) {
                    msg.setReportMsgId(msgId);
                } else {
                    msg.setMsgId(msgId);
                    msg.setGateway(getName());
                }
                msg.setOutbound(false);
            }
            SmgpPacket response;
            {
				/* translate msg to a response */
                Deliver3 rsp = new Deliver3();
                // The Deliver3 copies the extension fields under the same rules as the submit
                // branch above.
                rsp.msgContent = msg.getContent().getContent();
                MessageBuilder extensions;
                MessageSender properties;
                if ((extensions = msg.getExtensions()) != null
                        && (properties = (MessageSender) extensions.get(false)) != null
                        && properties.getBoolean("SMGP", false)) {
                    rsp.submitMsgType = properties.getByte("SMGP.submit_msg_type", (byte) 0);
                    rsp.dealResult = properties.getByte("SMGP.deal_result", (byte) 0);
                }
                if (!SmgpConverter.fillDeliverRequest(msg, rsp)) {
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

    /**
     * Command id 2 is read as an SMGP3Submit and id 3 as a Deliver3. Any other id is logged and
     * yields null, as does a writer or converter that returns false.
     */
    @Override
    protected final Envelope getMessage(Packet req) {
        SmgpPacket r = (SmgpPacket) req;
        if (r.commandId == 2) {
            SMGP3Submit submit = (SMGP3Submit) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(submit.status);
            msg.setGateway(getName());
            // assign a new message id to the submit
            PacketHeader header = msg.getHeader();
            // The generated bytes are kept in lastMsgId as well as in the header. getResponse puts
            // that field into the Submit response it builds after handling the request.
            lastMsgId = msgIdGenerator.toBytes();
            header.setId(Text.valueOf(lastMsgId));
            // The id the Submit_Resp gives back is also the message's own id; a report names it.
            msg.setMessageId(header.getMessageId());
            msg.getContent().setContent(submit.msgContent);
            MessageBuilder extensions;
            MessageSender properties;
            // get(true) is used here, where the properties are written. The "SMGP" flag is set to
            // true so that a later getRequest on this envelope copies the two fields back onto the
            // outgoing packet.
            if ((extensions = msg.getExtensions()) != null
                    && (properties = (MessageSender) extensions.get(true)) != null) {
                properties.setBoolean("SMGP", true);
                properties.put("SMGP.submit_msg_type", submit.submitMsgType);
                properties.put("SMGP.deal_result", submit.dealResult);
            }
            if (!SmgpSubmitMessageWriter.writeMessage(msg, submit)) {
                return null;
            }
            return msg;
        } else if (r.commandId == 3) {
            Deliver3 deliver = (Deliver3) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(deliver.status);
            msg.setGateway(getName());
            // Unlike a submit, a deliver gets no generated id here; its identity comes from the
            // converter.
            msg.getContent().setContent(deliver.msgContent);
            MessageBuilder extensions;
            MessageSender properties;
            if ((extensions = msg.getExtensions()) != null
                    && (properties = (MessageSender) extensions.get(true)) != null) {
                properties.setBoolean("SMGP", true);
                properties.put("SMGP.submit_msg_type", deliver.submitMsgType);
                properties.put("SMGP.deal_result", deliver.dealResult);
            }
            if (!SmgpConverter.fillDeliverMessage(msg, deliver)) {
                return null;
            }
            return msg;
        } else {
            // Reached only for command ids other than 2 and 3.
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
