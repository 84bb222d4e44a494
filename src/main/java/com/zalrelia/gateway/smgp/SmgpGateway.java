package com.zalrelia.gateway.smgp;

import com.zalrelia.Log;
import com.zalrelia.Text;
import com.zalrelia.registry.Registration;
import com.zalrelia.packet.Packet;
import com.zalrelia.protocol.smgp.MsgIdGenerator;
import com.zalrelia.protocol.smgp.StatusCodes;
import com.zalrelia.protocol.smgp.Submit;
import com.zalrelia.protocol.smgp.ExitResp;
import com.zalrelia.smgp.Deliver;
import com.zalrelia.protocol.smgp.DeliverResp;
import com.zalrelia.smgp.SmgpPacket;
import com.zalrelia.protocol.smgp.ActiveTestResp;
import com.zalrelia.protocol.smgp.LoginResp;
import com.zalrelia.protocol.smgp.SubmitResp;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.SmgpAuthenticator;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.core.session.Session;
import com.zalrelia.core.session.SessionNames;
import com.zalrelia.core.session.AccessTypes;
import com.zalrelia.core.session.smgp.SmgpAccess;
import com.zalrelia.core.session.smgp.SmgpSession;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.convert.PacketConverter;
import com.zalrelia.message.convert.submit.SubmitConverter;
import com.zalrelia.message.body.MessageBuilder;

import java.io.File;

/**
 * SMGP gateway that maps between Message and SMGP packets and answers incoming requests. Command
 * ids handled: 1 login, 2 submit, 3 deliver, 4 active test, 6 exit.
 */
public class SmgpGateway
        extends BaseGateway {
    /**
     * One id is drawn for each received submit and for each outgoing deliver.
     */
    protected MsgIdGenerator msgIdGenerator;

    /**
     * Holds the id that getMessage gave the latest submit. getResponse copies it into the
     * SubmitResp, so for one packet getMessage must run before getResponse.
     */
    protected byte[] lastMsgId;

    public SmgpGateway(String gwName) {
        this("gateway.smgp", gwName);
        msgIdGenerator = new MsgIdGenerator(gwName);
    }

    protected SmgpGateway(String defName, String gwName) {
        super(defName, gwName);
        msgIdGenerator = new MsgIdGenerator(gwName);
    }

    @Override
    public void finalize() {
        super.finalize();
        msgIdGenerator = null;
        lastMsgId = null;
    }

    public final Authenticator createAuthenticator(Registration reg) {
        // 返回SMGP认证
        return new SmgpAuthenticator(reg);
    }

    /**
     * 返回SMGP会话
     */
    public Session createSession(int smid, String ssid) {
        String loggerName =
                new StringBuffer()
                        .append(getName())
                        .append(".session")
                        .append("[")
                        .append(Text.valueOf(smid))
                        .append("]")
                        .toString();
        // Only a valid ssid gets an SmgpSession; any other value is passed to the base class, with
        // the same logger name and record directory scheme.
        if (SessionNames.isValid(ssid)) {
            SmgpSession sess =
                    new SmgpSession(ssid, loggerName);
            // 设置会话序列号
            sess.setSerial(smid);
            // 设置会话消息记录
            sess.setRecordDirectory(new File(getDataDirectory(), Text.valueOf(smid)));
            return sess;
        }
        return super.createSession(smid, ssid);
    }

    protected final int getAccessMode() {
        // 构造SMGP的协议类型
        int type = 0;
        // Bit 1 is set when any access type with at least one session enables mode 2, and bit 2
        // when one enables mode 3. Example: both give 3; no sessions give 0.
        for (int i = 0; i < AccessTypes.NAMES.length; i++) {
            String access = AccessTypes.NAMES[i];
            if (getSessionCount(access) > 0) {
                type |=
                        SmgpAccess.isEnabled(access, 2)
                                ? 1 : 0;
                type |=
                        SmgpAccess.isEnabled(access, 3)
                                ? 2 : 0;
            }
        }
        return type;
    }

    protected Packet getRequest(Envelope msg) {
        // Reports never take the submit path. If submit is off or the message is a report, it
        // becomes a deliver, but only when deliver is enabled; otherwise it is logged and null is
        // returned.
        if (isSubmitEnabled() && (!msg.isReport())) {
            // 该消息发向网关
            msg.setOutbound(true);

            // transfer msg to submit
            SmgpPacket request;
            {
                Submit submit = new Submit();
                // When conversion fails this returns null and nothing is sent.
                if (!PacketConverter.toPacket(msg, submit)) {
                    return null;
                }
                request = submit;
            }
            return request;
        } else if (isDeliverEnabled()) {
            // 该消息来自网关
            String msgId;
            {
                // A report stores the fresh id as its report id; any other message stores it as
                // its own id, together with the gateway alias.
                msgId = Text.valueOf(msgIdGenerator.next());
                if (msg.isReport()) {
                    msg.setReportMsgId(msgId);
                } else {
                    msg.setMsgId(msgId);
                    msg.setGateway(getAlias());
                }
                msg.setOutbound(false);
            }

            // transfer msg to deliver
            SmgpPacket response;
            {
                Deliver deliver = new Deliver();
                if (!PacketConverter.toPacket(msg, deliver)) {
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

    protected Envelope getMessage(Packet req) {
        // The casts below assume the packet class matches commandId; a mismatch throws
        // ClassCastException.
        SmgpPacket r = (SmgpPacket) req;
        if (r.commandId == 2) {
            Submit submit = (Submit) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(submit.status);
            msg.setGateway(getName());
            // assign a new message id to the submit
            PacketHeader header = msg.getHeader();
            // The id is drawn before conversion, so lastMsgId advances even when null is returned.
            lastMsgId = msgIdGenerator.next();
            header.setId(Text.valueOf(lastMsgId));
            if (!SubmitConverter.toMessage(msg, submit)) {
                return null;
            }
            return msg;
        } else if (r.commandId == 3) {
            Deliver deliver = (Deliver) req;
            Envelope msg = new Envelope();
            msg.setExtensions(new MessageBuilder());
            msg.setStatus(deliver.status);
            msg.setGateway(getName());
            if (!PacketConverter.toMessage(msg, deliver)) {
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

    protected final boolean setResponse(Envelope msg, Packet rsp) {
        SmgpPacket r = (SmgpPacket) rsp;
        // -2147483646 is 0x80000002, the submit id 2 with the top bit set. -2147483645 below is
        // 0x80000003, the same for deliver.
        if (r.commandId == -2147483646) {
            SubmitResp submitResp = (SubmitResp) rsp;
            AddressInfo result = msg.getResult();
            // Stamped with local time in milliseconds when the reply is applied.
            result.setTime(System.currentTimeMillis());
            result.setSequence(submitResp.sequenceId);
            result.setMsgId(Text.valueOf(submitResp.msgId));
            result.setCode(submitResp.result);
            result.setDescription(StatusCodes.describe(submitResp.result));
            return true;
        } else if (r.commandId == -2147483645) {
            DeliverResp deliverResp = (DeliverResp) rsp;
            AddressInfo result = msg.getResult();
            result.setTime(System.currentTimeMillis());
            result.setSequence(deliverResp.sequenceId);
            // For a report the returned id becomes the message's report id; for any other message
            // it becomes the result's id.
            if (msg.isReport()) {
                msg.setReportMsgId(Text.valueOf(deliverResp.msgId));
            } else {
                result.setMsgId(Text.valueOf(deliverResp.msgId));
            }
            result.setCode(deliverResp.result);
            result.setDescription(StatusCodes.describe(deliverResp.result));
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
        // Unknown reply types are logged and reported as not applied.
        return false;
    }

    protected final Packet getResponse(Packet req) {
        SmgpPacket r = (SmgpPacket) req;
        Packet response;
        switch (r.commandId) {
            case 1:
                // Login, active test and exit replies carry only the request's sequence id.
                response = new LoginResp(r.sequenceId);
                break;
            case 2:
                response = new SubmitResp(r.sequenceId);
                // A non-zero request status is passed straight through as the result code.
                if (r.status == 0) {
                    ((SubmitResp) response).result =
                            shouldAccept(r) ? 0 : (int) (byte) r.status;
                    ((SubmitResp) response).msgId = lastMsgId;
                } else {
                    ((SubmitResp) response).result = r.status;
                }
                break;
            case 3:
                response = new DeliverResp(r.sequenceId);
                if (response.status == 0) {
                    ((DeliverResp) response).result =
                            shouldAccept(r) ? 0 : (int) (byte) r.status;
                } else {
                    ((DeliverResp) response).result = r.status;
                }
                ((DeliverResp) response).msgId = ((Deliver) r).msgId;
                break;
            case 4:
                response = new ActiveTestResp(r.sequenceId);
                break;
            case 6:
                response = new ExitResp(r.sequenceId);
                break;
            // Unknown commands get no reply; they are logged and null is returned.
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
        // Every reply, whatever its type, keeps the request's tag and attachment.
        response.tag = r.tag;
        response.setAttachment(r.getAttachment());
        return response;
    }
}
