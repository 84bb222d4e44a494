/*
 * Bridges message envelopes and SMGP packets for a gateway, and is the base that the SMGP3 variant
 * overrides. Outbound, getRequest builds a submit or deliver packet from an envelope, according to
 * the mask checks inherited from BaseGateway. Inbound, getMessage builds an envelope from a submit
 * or deliver packet. setResponse records a submit or deliver response on the envelope's result,
 * and getResponse builds the reply to each incoming request kind. msgIdGenerator issues every new
 * message id. getMessage stores its newest submit id in lastMsgId, and getResponse copies that
 * field into the Submit response it returns.
 */
package com.zalrelia.gateway.smgp;

import com.zalrelia.Log;
import com.zalrelia.Text;
import com.zalrelia.config.Config;
import com.zalrelia.packet.Packet;
import com.zalrelia.smgp.SMGPSequence;
import com.zalrelia.smgp.ErrorCodes;
import com.zalrelia.smgp.SMGPSubmit;
import com.zalrelia.smgp.ExitResponse;
import com.zalrelia.smgp.Deliver;
import com.zalrelia.smgp.DeliverResponse;
import com.zalrelia.smgp.SmgpPacket;
import com.zalrelia.smgp.ActiveTestResponse;
import com.zalrelia.smgp.LoginResponse;
import com.zalrelia.smgp.SubmitResponse;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.smgp.SmgpAuthenticator;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.smgp.SmgpConnection;
import com.zalrelia.smgp.session.SmgpClientSession;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.h.convert.SmgpConverter;
import com.zalrelia.smgp.submit.SmgpSubmitMessageWriter;
import com.zalrelia.message.body.MessageBuilder;

import java.io.File;

public class SmgpGateway
        extends BaseGateway {
    /**
     * Created from the gateway name in the constructors and used for every generated message id,
     * in both the outbound deliver path and the inbound submit path.
     */
    protected SMGPSequence msgIdGenerator;

    /**
     * Written by getMessage each time it accepts a submit, and read by getResponse when it answers
     * a submit. It therefore holds the id most recently generated there, shared across all calls
     * on this gateway.
     */
    protected byte[] lastMsgId;

    /**
     * Uses "gateway.smgp" as the definition name.
     */
    public SmgpGateway(String gwName) {
        this("gateway.smgp", gwName);
        msgIdGenerator = new SMGPSequence(gwName);
    }

    protected SmgpGateway(String defName, String gwName) {
        super(defName, gwName);
        msgIdGenerator = new SMGPSequence(gwName);
    }

    /**
     * Drops the references to the generator and the last id after the base class finalizer runs.
     */
    @Override
    public void finalize() {
        super.finalize();
        msgIdGenerator = null;
        lastMsgId = null;
    }

    /**
     * Each call returns a new SmgpAuthenticator built from the given config.
     */
    public final Authenticator createAuthentication(Config config) {
        // 返回SMGP认证
        return new SmgpAuthenticator(config);
    }

    /**
     * 返回SMGP会话
     */
    public AuthenticatedSession createSession(int smid, String ssid) {
        // The logger name is getName(), ".session[", the text of smid and "]".
        String loggerName =
                new StringBuffer()
                        .append(getName())
                        .append(".session")
                        .append("[")
                        .append(Text.valueOf(smid))
                        .append("]")
                        .toString();
        // Only a role-bearing ssid gets an SmgpClientSession with its own new SmgpConnection;
        // other ssids go to BaseGateway.
        if (SessionRoles.hasRole(ssid)) {
            SmgpClientSession sess =
                    new SmgpClientSession(ssid, loggerName, new SmgpConnection());
            // 设置会话序列号
            sess.setId(smid);
            // 设置会话消息记录
            sess.setHome(new File(getHome(), Text.valueOf(smid)));
            return sess;
        }
        return super.createSession(smid, ssid);
    }

    /**
     * Sets bit 1 when any session type that currently has at least one session allows command 2,
     * and bit 2 when such a type allows command 3. Types with no sessions are skipped. For
     * example, one active type allowing only command 2 gives 1, and active types covering both
     * commands give 3.
     */
    protected final int queryExportableMask() {
        // 构造SMGP的协议类型
        int type = 0;
        for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
            String access = SessionTypes.sessionTypes[i];
            if (countSessions(access) > 0) {
                type |=
                        SmgpClientSession.isSessionTypeAllowed(access, 2)
                                ? 1 : 0;
                type |=
                        SmgpClientSession.isSessionTypeAllowed(access, 3)
                                ? 2 : 0;
            }
        }
        return type;
    }

    /**
     * Unlike the SMGP3 override, this version copies no extension properties onto the packet; the
     * converter alone fills it. A null return means either that no mask branch applied or that
     * conversion failed.
     */
    protected Packet getRequest(Envelope msg) {
        // A report is never submitted; it can only leave through the deliver branch.
        if (isSubmitMaskSet() && (!msg.isReport())) {
            // 该消息发向网关
            msg.setOutbound(true);

            // transfer msg to submit
            SmgpPacket request;
            {
                SMGPSubmit submit = new SMGPSubmit();
                if (!SmgpConverter.fillSubmitRequest(msg, submit)) {
                    return null;
                }
                request = submit;
            }
            return request;
        } else if (isDeliverMaskSet()) {
            // 该消息来自网关
            String msgId;
            {
                // A report gets the generated id as its report message id. An ordinary message
                // gets it as its own id, plus this gateway's name. In both cases the message is
                // marked inbound.
                msgId = Text.valueOf(msgIdGenerator.toBytes());
                if (msg.isReport()) {
                    msg.setReportMsgId(msgId);
                } else {
                    msg.setMsgId(msgId);
                    msg.setGateway(getName());
                }
                msg.setOutbound(false);
            }

            // transfer msg to deliver
            SmgpPacket response;
            {
                Deliver deliver = new Deliver();
                if (!SmgpConverter.fillDeliverRequest(msg, deliver)) {
                    return null;
                }
                response = deliver;
            }
            return response;
        } else {
            Log.write(
                    new StringBuffer()
                            .append("SMGPGateway")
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
     * Command id 2 is read as an SMGPSubmit and id 3 as a Deliver. Any other id is logged and
     * returns null.
     */
    protected Envelope getMessage(Packet req) {
        SmgpPacket r = (SmgpPacket) req;
        if (r.commandId == 2) {
            SMGPSubmit submit = (SMGPSubmit) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(submit.status);
            msg.setGateway(getName());
            // assign a new message id to the submit
            PacketHeader header = msg.getHeader();
            // The id is kept in lastMsgId so that the submit reply from getResponse can return it.
            lastMsgId = msgIdGenerator.toBytes();
            header.setId(Text.valueOf(lastMsgId));
            // The id the Submit_Resp gives back is also the message's own id; a report names it.
            msg.setMessageId(header.getMessageId());
            if (!SmgpSubmitMessageWriter.writeMessage(msg, submit)) {
                return null;
            }
            return msg;
        } else if (r.commandId == 3) {
            Deliver deliver = (Deliver) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(deliver.status);
            msg.setGateway(getName());
            // A deliver gets no generated id here, and a false from the converter discards the
            // envelope.
            if (!SmgpConverter.fillDeliverMessage(msg, deliver)) {
                return null;
            }
            return msg;
        } else {
            Log.write(
                    new StringBuffer()
                            .append("SMGPGateway")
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

    /**
     * Returns true only for a submit or deliver response whose fields were recorded on the
     * envelope's result. The result gets the current time, the response sequence, its status as
     * the code, and the ErrorCodes description of that status.
     */
    protected final boolean setResponse(Envelope msg, Packet rsp) {
        SmgpPacket r = (SmgpPacket) rsp;
        if (r.commandId == -2147483646) {
            SubmitResponse submitResp = (SubmitResponse) rsp;
            // For a submit response, the returned msgId becomes the result's message id.
            AddressInfo result = msg.getResult();
            result.setTime(System.currentTimeMillis());
            result.setSequence(submitResp.sequence);
            result.setMessageId(Text.valueOf(submitResp.msgId));
            result.setCode(submitResp.status);
            result.setDescription(ErrorCodes.describe(submitResp.status));
            return true;
        } else if (r.commandId == -2147483645) {
            DeliverResponse deliverResp = (DeliverResponse) rsp;
            AddressInfo result = msg.getResult();
            result.setTime(System.currentTimeMillis());
            result.setSequence(deliverResp.sequence);
            // For a deliver response, a report takes the returned id as its report message id,
            // leaving the result's message id unchanged. An ordinary message stores the id on its
            // result instead.
            if (msg.isReport()) {
                msg.setReportMsgId(Text.valueOf(deliverResp.msgId));
            } else {
                result.setMessageId(Text.valueOf(deliverResp.msgId));
            }
            result.setCode(deliverResp.status);
            result.setDescription(ErrorCodes.describe(deliverResp.status));
            return true;
        } else {
            Log.write(
                    new StringBuffer()
                            .append("SMGPGateway")
                            .append("(")
                            .append(getName())
                            .append(")")
                            .append(".")
                            .append("setResponse")
                            .append(" : ")
                            .append("fail to set response of packet !")
                            .toString(),
                    36028798092705792L
            );
        }
        return false;
    }

    /**
     * Answers a login, submit, deliver, active-test or exit request with the matching response
     * type, built with the request's sequence. Any other command id is logged and returns null.
     */
    protected final Packet getResponse(Packet req) {
        SmgpPacket r = (SmgpPacket) req;
        Packet response;
        switch (r.commandId) {
            case 1:
                response = new LoginResponse(r.sequence);
                break;
            // lastMsgId is attached only when the request status is 0, after handleRequest runs,
            // and even when handleRequest returns false.
            case 2:
                response = new SubmitResponse(r.sequence);
                // A non-zero request status is passed straight through as the result code; a
                // request that is not taken is answered with 1.
                if (r.status == 0) {
                    ((SubmitResponse) response).status =
                            handleRequest(r) ? 0 : 1;
                    ((SubmitResponse) response).msgId = lastMsgId;
                } else {
                    ((SubmitResponse) response).status = r.status;
                }
                break;
            case 3:
                response = new DeliverResponse(r.sequence);
                // The deliver's own msgId is echoed back whatever the status.
                if (r.status == 0) {
                    ((DeliverResponse) response).status =
                            handleRequest(r) ? 0 : 1;
                } else {
                    ((DeliverResponse) response).status = r.status;
                }
                ((DeliverResponse) response).msgId = ((Deliver) r).msgId;
                break;
            case 4:
                response = new ActiveTestResponse(r.sequence);
                break;
            case 6:
                response = new ExitResponse(r.sequence);
                break;
            // No response object is built, so index and address are not copied.
            default:
                Log.write(
                        new StringBuffer()
                                .append("SMGPGateway")
                                .append("(")
                                .append(getName())
                                .append(")")
                                .append(".")
                                .append("getResponse")
                                .append(" : ")
                                .append("invalid SMGP request !")
                                .toString(),
                        36028798092705792L
                );
                return null;
        }
        // Index and address are copied from the request onto every response built above.
        response.index = r.index;
        response.setAddress(r.getAddress());
        return response;
    }
}
