/*
 * Turns gateway envelopes into SMIAS submit or deliver packets and turns incoming SMIAS packets
 * back into envelopes, answering each request with its matching response packet. getRequest
 * chooses submit or deliver by the export masks, getMessage decodes incoming submits (command 4)
 * and delivers (command 5), setResponse stores a peer's reply on the envelope it answers, and
 * getResponse builds the reply packet. Message ids come from one IdGenerator; the field
 * lastSequence carries the id drawn in getMessage for a submit over to the submit response that
 * getResponse builds. Sessions from hosts with a SMIAS role become SmiasSession objects with their
 * own directory.
 */
package com.zalrelia.smias2;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.smias.session.SmiasSession;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.smias.submit.SmiasSubmitMessageWriter;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.smias.PacketTypes;
import com.zalrelia.smias.ResponsePacket;
import com.zalrelia.smias.SMIASCancelResponse;
import com.zalrelia.smias.SmiasActiveTestResponse;
import com.zalrelia.smias.SmiasConnectResponse;
import com.zalrelia.smias.SmiasDeliver;
import com.zalrelia.smias.SmiasDeliverResponse;
import com.zalrelia.smias.SmiasQueryResponse;
import com.zalrelia.smias.SmiasSubmitResponse;
import com.zalrelia.smias.StatusCodes;
import com.zalrelia.smias.SubmitPacket;
import com.zalrelia.smias.TerminateRequestPacket;
import com.zalrelia.packet.IdGenerator;

import java.io.File;

/**
 * SMIAS网关。
 *
 */
final public class SmiasGateway extends BaseGateway {
    /** 最近使用的序列号。 */
    private long lastSequence;

    /** 消息序列号生成器。 */
    private IdGenerator store;

    /**
     * 构建SMIAS网关。
     * @param name String 指定SMIAS网关名称。
     */
    public SmiasGateway(String name) {
        // The two-argument constructor already creates the generator; this line assigns a new
        // IdGenerator built from the same name over it.
        this("gateway.smias", name);
        store = new IdGenerator(name);
    }

    /**
     * Reads its settings under the fixed key prefix passed by the public constructor and keys the
     * message id generator by the gateway name, so ids are drawn per gateway.
     */
    private SmiasGateway(String configFilePath, String name) {
        super(configFilePath, name);
        store = new IdGenerator(name);
    }

    public final void finalize() {
        super.finalize();
        store = null;
    }

    /**
     * Incoming connections on this gateway are authenticated by an MpcpRequestHandler built from
     * the given configuration.
     */
    public final Authenticator createAuthentication(Config attribute) {
        return new MpcpRequestHandler(attribute);
    }

    /**
     * 打开基于接口协议的会话。
     * @param sessionId int
     * @param remoteHost String
     * @return AuthenticatedSession
     */
    public final AuthenticatedSession createSession(int sessionId, String remoteHost) {
        // The session name ends in the hex form of the id, and the same hex string names the
        // session's subdirectory under the gateway directory.
        String name = getName() + ".session[" + Hex.toHex(sessionId) + "]";
        if (SessionRoles.hasRole(remoteHost)) {//如果存在SMIAS角色，则为SMIAS会话
            SmiasSession session = new SmiasSession(remoteHost, name);
            session.setId(sessionId);
            String filename = Hex.toHex(sessionId);
            session.setDirectory(new File(getDirectory(), filename));
            return session;
        }
        // Hosts without a SMIAS role get the base gateway's session type, with no directory set
        // here.
        return super.createSession(sessionId, remoteHost);
    }

    /**
     * Builds a two-bit mask from the session types that currently have at least one session: bit 1
     * is set if any of them matches type 4 (the submit command id) and bit 2 if any matches type 5
     * (deliver). For example, one live session whose type matches only 5 yields 2, and no live
     * sessions yield 0.
     */
    protected final int queryExportableMask() {
        int mask = 0;
        for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
            String remoteHost = SessionTypes.sessionTypes[i];
            if (countSessions(remoteHost) > 0) {
                mask |= SmiasSession.matchesSessionType(remoteHost, 4) ? 1 : 0;
                mask |= SmiasSession.matchesSessionType(remoteHost, 5) ? 2 : 0;
            }
        }
        return mask;
    }

    /**
     * A non-report envelope goes out as a submit when the submit mask is set; otherwise, including
     * every report, it goes out as a deliver if the deliver mask is set. A report with only the
     * submit mask set reaches neither branch and ends in the error log and null.
     */
    protected final Packet getRequest(Envelope envelope) {
        if (isSubmitMaskSet() && !envelope.isReport()) {
            // Marks the envelope as sent by submit, so later handling can tell it from the deliver
            // path, which clears this flag.
            envelope.setSubmitFlag(true);
            //新建提交请求
            SubmitPacket request = new SubmitPacket();
            Address header = request.getAddress();
            if (header == null) {
                header = new Address();
                request.setAddress(header);
            }
            header.setSourceHost(envelope.getSourceHost());
            header.setDestinationHost(envelope.getDestinationHost());
            long scheduleTime = envelope.getScheduleTime();
            // A zero or negative schedule or expiry time leaves the packet field unset rather than
            // sending a formatted zero.
            if (scheduleTime > 0L) {
                request.schedule = TimeUtil.formatValidityTime(scheduleTime);
            }
            long expireTime = envelope.getExpireTime();
            if (expireTime > 0L) {
                request.validityPeriod = TimeUtil.formatValidityTime(expireTime);
            }
            request.sourceAddress = envelope.getSourceAddress();
            // The count is narrowed to a byte, so a count over 127 becomes negative and the
            // address array is left unset; with a count of zero no array is made either.
            request.destinationCount = (byte) envelope.getDestinationCount();
            if (request.destinationCount > 0) {
                request.destinationAddresses = new String[request.destinationCount];
                for (int i = 0; i < request.destinationCount; i++) {
                    request.destinationAddresses[i] = envelope.getDestinationAt(i);
                }
            }
            AddressInfo address = envelope.getAddressInfo();
            // Records the outgoing command type on the envelope's address info, the same record
            // setResponse later fills with the reply.
            address.setType(PacketTypes.encodeType(request.commandId));//设置类型
            request.index = address.getPriority();
            //设置计费信息
            ServiceInfo charge = envelope.getServiceInfo();
            request.infoFee = charge.getFeeValue();
            String feeType = charge.getFeeType();
            byte feeTypeCode;
            // Unrecognised, empty and missing fee types all fall back to code 1, the same code as
            // FREE_OF_CHARGE; for example "monthly_payment" matches case-insensitively and gives
            // 3.
            if (feeType == null || feeType.length() <= 0) {
                feeTypeCode = 1;
            } else if (feeType.equalsIgnoreCase("BILLING")) {
                feeTypeCode = 0;
            } else if (feeType.equalsIgnoreCase("FREE_OF_CHARGE")) {
                feeTypeCode = 1;
            } else if (feeType.equalsIgnoreCase("EVERY_PIECE")) {
                feeTypeCode = 2;
            } else if (feeType.equalsIgnoreCase("MONTHLY_PAYMENT")) {
                feeTypeCode = 3;
            } else if (feeType.equalsIgnoreCase("UPPER_LIMITED")) {
                feeTypeCode = 4;
            } else if (feeType.equalsIgnoreCase("CHARGE_BY_ITSELF")) {
                feeTypeCode = 5;
            } else {
                feeTypeCode = 1;
            }
            request.feeType = feeTypeCode;
            //设置计费用户类型
            LinkInfo service = envelope.getLinkInfo();
            String feeUserType = service.getFeeUserType();
            byte feeUserTypeCode;
            // Empty, missing or unrecognised fee user types map to 0, the DESTINATION_PEERS code.
            if (feeUserType == null || feeUserType.length() <= 0 || feeUserType.equalsIgnoreCase("DESTINATION_PEERS")) {
                feeUserTypeCode = 0;
            } else if (feeUserType.equalsIgnoreCase("SOURCE_PEER")) {
                feeUserTypeCode = 1;
            } else if (feeUserType.equalsIgnoreCase("SERVICE_PROVIDER")) {
                feeUserTypeCode = 2;
            } else if (feeUserType.equalsIgnoreCase("OTHERS")) {
                feeUserTypeCode = 3;
            } else {
                feeUserTypeCode = 0;
            }
            request.feeUserType = feeUserTypeCode;
            request.feeUser = service.getValue();
            // Bit 1 asks for a status report; when none is wanted the mode is reset to 0 before
            // the special bit is added.
            if (envelope.isReportRequired()) {
                request.messageMode |= 1;
            } else {
                request.messageMode = 0;
            }
            if (service.isSpecial()) {
                request.messageMode |= 2;
            }
            //设置消息正文
            boolean bodyCopied = false;
            // The body must be a MessageBuilder; any other object, or none, is logged and the
            // method returns null so nothing is sent.
            Object attachment = envelope.getBody();
            if (!(attachment instanceof MessageBuilder)) {
                Logger.error("SMIASSubmitRequest.getRequest : fail to get SSMP message body !",
                             36028805608898560L);
            } else {
                MessageBuilder body = (MessageBuilder)attachment;
                request.dataCoding = body.getDataCoding();
                request.protocolId = body.getProtocolId();
                // Bit 8 of the mode mirrors bit 0x40 of the ESM class; getMessage maps the same
                // bit back the other way.
                request.messageMode |= (body.getEsmClass() & 0x40) != 0 ? 8 : 0;
                request.shortMessage = body.getShortMessage();
                request.smLength = request.shortMessage != null ? request.shortMessage.length : 0;
                MessageSender user = (MessageSender)body.getUserData(false);
                if (user != null && user.has("SMIAS", false)) {
                    // Only the upper four bits of the stored SMIAS.message_mode are merged in, so
                    // the low bits set above stay under this method's control; for example a
                    // stored 0x35 with a computed mode of 0x03 gives 0x33.
                    request.messageMode = (byte)(user.getByteValue("SMIAS.message_mode", (byte)0) & 0xf0 | request.messageMode);
                }
                if (user != null) {
                    // The SMIAS section is removed after use so the stored mode is not applied
                    // again to later packets built from this body.
                    user.removeSection("SMIAS");
                }
                bodyCopied = true;
            }
            if (bodyCopied) {
                return request;
            }
            return null;
        }
        if (isDeliverMaskSet()) {
            // A fresh id is drawn for every deliver; a report stores it as the report message id,
            // and any other message takes it as its own id.
            String messageId = Hex.toHex(store.nextId());
            // The fresh id is drawn before the deliver is built, so a report packet that has no
            // response record still carries the envelope's message id read below.
            if (envelope.isReport()) {
                envelope.setReportMessageId(messageId);
            } else {
                envelope.setMessageId(messageId);
                envelope.setDeliverNeededReport(isDeliverNeededReport());
            }
            envelope.setSubmitFlag(false);
            //新建下发请求
            SmiasDeliver request = new SmiasDeliver();
            Address header = request.getAddress();
            if (header == null) {
                header = new Address();
                request.setAddress(header);
            }
            header.setSourceHost(envelope.getSourceHost());
            header.setDestinationHost(envelope.getDestinationHost());
            request.serviceType = envelope.getServiceInfo().getServiceType();
            AddressInfo address = envelope.getAddressInfo();
            address.setType(PacketTypes.encodeType(request.commandId));//设置类型
            // The priority kept in the address info is narrowed to a byte for the packet.
            request.priority = (byte)address.getPriority();//设置优先等级
            if (envelope.isReport()) {
                request.messageMode |= 1;
                // For a report the packet names the message being reported: the peer-assigned id
                // from the recorded response if there is one, otherwise the envelope's own message
                // id.
                if (envelope.hasResponse()) {
                    request.messageId = address.getMessageId();
                } else {
                    request.messageId = envelope.getMessageId();
                }
                ReportStatus status = envelope.getReportStatus();//获取状态报告字段
                request.status = status.getStatus();
                // Done time comes from the report status and submit time from the time setResponse
                // recorded when the original message was answered.
                request.doneTime = TimeUtil.formatTime(status.getDoneTime());
                request.submitTime = TimeUtil.formatTime(address.getTime());
                // In a report the addresses are swapped so it travels back from the original
                // destination to the original sender; getMessage undoes the same swap for incoming
                // reports.
                request.destinationAddress = envelope.getSourceAddress();
                request.sourceAddress = envelope.getDestinationAddress();
            } else {
                request.messageId = envelope.getMessageId();
                request.sourceAddress = envelope.getSourceAddress();
                request.destinationAddress = envelope.getDestinationAddress();
            }
            //设置消息正文
            boolean bodyCopied = false;
            Object attachment = envelope.getBody();
            if (!(attachment instanceof MessageBuilder)) {
                Logger.error("SMIASMessage.getSMIASDeliverRequest : fail to get SSMP message body !",
                             36028805608898560L);
            } else {
                MessageBuilder body = (MessageBuilder)attachment;
                request.dataCoding = body.getDataCoding();
                request.protocolId = body.getProtocolId();
                request.messageMode |= (body.getEsmClass() & 0x40) != 0 ? 8 : 0;
                request.shortMessage = body.getShortMessage();
                request.smLength = request.shortMessage != null ? request.shortMessage.length : 0;
                MessageSender user = (MessageSender)body.getUserData(false);
                if (user != null && user.has("SMIAS", false)) {
                    request.messageMode = (byte)(user.getByteValue("SMIAS.message_mode", (byte)0) & 0xf0 | request.messageMode);
                }
                if (user != null) {
                    user.removeSection("SMIAS");
                }
                bodyCopied = true;
            }
            if (bodyCopied) {
                return request;
            }
            return null;
        }
        // Reached only when neither export mask applies; no packet is built and the envelope is
        // left as it was apart from any flags set above.
        Logger.error("SMIASGateway(" + getName() + ").getRequest : " + "message is not exportable !",
                     36028798092705792L);
        return null;
    }

    protected final Envelope getMessage(Packet packet) {
        // The packet is cast to ResponsePacket before its command id is checked, so only packets
        // of that type may be passed here.
        ResponsePacket command = (ResponsePacket)packet;
        if (command.commandId == 4) {
            SubmitPacket cmd = (SubmitPacket)packet;
            //新建消息
            Envelope envelope = new Envelope();
            envelope.setBody(new MessageBuilder());
            envelope.setStatus(cmd.status);
            envelope.setSystemId(getName());
            PacketHeader header = envelope.getPacketHeader();
            // Stores the new id in lastSequence so getResponse can return the same id to the peer
            // in the submit response.
            lastSequence = store.nextId();
            header.setMessageId(Hex.toHex(lastSequence));//设置消息标识
            // The id the submit response gives back is also the message's own id; a report names it.
            envelope.setMessageId(header.getMessageId());
            // When the submit writer cannot write the packet into the envelope, control falls
            // through to return null.
            if (SmiasSubmitMessageWriter.writeMessage(envelope, cmd)) {//写入SSMP消息
                return envelope;
            }
        } else if (command.commandId == 5) {
            SmiasDeliver cmd = (SmiasDeliver)packet;
            //新建消息
            Envelope envelope = new Envelope();
            envelope.setBody(new MessageBuilder());
            envelope.setStatus(command.status);
            envelope.setSystemId(getName());
            PacketHeader header = envelope.getPacketHeader();
            // Delivers keep the peer's sequence number; the timestamp is local arrival time, not a
            // time taken from the packet.
            header.setSequenceNumber(cmd.sequence);//设置序列号
            header.setTimestamp(System.currentTimeMillis());//使用当前时间
            header.setType(PacketTypes.encodeType(cmd.commandId));//设置类型
            // The id packs the current clock above the low 32 bits of the peer sequence; for
            // example sequence 7 at clock value 1 gives hex of 0x100000007, so two delivers with
            // the same sequence differ only by arrival time.
            header.setMessageId(Hex.toHex((System.currentTimeMillis() << 32) | (cmd.sequence & 0xFFFFFFFFL)));//设置消息标识
            header.setPriority(cmd.priority);//设置优先等级
            envelope.getServiceInfo().setServiceType(cmd.serviceType);
            // Bit 1 of the incoming mode marks a status report, the same bit getRequest sets for
            // reports.
            envelope.setReportFlag((cmd.messageMode & 0x01) != 0);//设置是否状态报告
            if (envelope.isReport()) {
                AddressInfo address = envelope.getAddressInfo();
                address.setMessageId(cmd.messageId);
                // Time strings shorter than ten characters are not parsed and leave the recorded
                // time unchanged.
                if (cmd.submitTime != null && cmd.submitTime.length() >= 10) {
                    address.setTime(TimeUtil.parseTime(cmd.submitTime));
                }
                ReportStatus status = envelope.getReportStatus();//获取状态报告字段
                status.setSequenceId(cmd.sequence);
                status.setMessageId(cmd.messageId);
                status.setStatus(cmd.status);
                if (cmd.doneTime != null && cmd.doneTime.length() >= 10) {
                    status.setDoneTime(TimeUtil.parseTime(cmd.doneTime));
                }
                // Reverses the swap made when reports are sent, so the envelope's source is the
                // reported message's original recipient.
                envelope.setSourceAddress(cmd.destinationAddress);
                // Any destinations already on the envelope are cleared so the single address set
                // next is the only one.
                if (envelope.getDestinationCount() > 0) {//如果已经记录了目标地址
                    envelope.clearDestinations();//清除目标地址
                }
                envelope.setDestinationAddress(cmd.sourceAddress);
            } else {
                envelope.setSourceAddress(cmd.sourceAddress);
                if (envelope.getDestinationCount() > 0) {//如果已经记录了目标地址
                    envelope.clearDestinations();//清除目标地址
                }
                envelope.setDestinationAddress(cmd.destinationAddress);
            }
            //设置消息正文
            boolean bodyCopied = false;
            Object attachment = envelope.getBody();
            if (!(attachment instanceof MessageBuilder)) {
                Logger.error("SMIASDeliverMessage.getMessage : fail to get SSMP message body !",
                             36028805608898560L);
            } else {
                MessageBuilder body = (MessageBuilder)attachment;
                body.setDataCoding(cmd.dataCoding);
                body.setProtocolId(cmd.protocolId);
                // The ESM class is rebuilt from mode bit 8 alone, giving 0x40 when it is set and 0
                // otherwise.
                byte b = (cmd.messageMode & 0x08) == 0 ? (byte)0 : (byte)0x40;
                body.setEsmClass(b);
                body.setContent(cmd.shortMessage);
                MessageSender user = (MessageSender)body.getUserData(true);
                if (user != null) {
                    // Keeps the full incoming mode in the body's user data; a later getRequest
                    // merges its upper four bits into the outgoing packet and then removes the
                    // section.
                    user.put("SMIAS", true);
                    user.put("SMIAS.message_mode", cmd.messageMode);
                }
                bodyCopied = true;
            }
            if (bodyCopied) {
                return envelope;
            }
        } else {
            Logger.error("SMIASGateway(" + getName() + ").getMessage : " + "fail to get message from packet !",
                         36028798092705792L);
        }
        return null;
    }

    protected final boolean setResponse(Envelope envelope, Packet packet) {
        ResponsePacket command = (ResponsePacket)packet;
        // Submit responses carry the peer-assigned message id, which is stored as is; deliver
        // responses get a local id built from the clock and the response sequence, in the same way
        // getMessage builds ids for delivers.
        if (command.commandId == 0x80000004) {
            SmiasSubmitResponse response = (SmiasSubmitResponse)packet;
            AddressInfo address = envelope.getAddressInfo();
            // Records when the reply arrived; getRequest later sends this value as the submit time
            // of a report.
            address.setTime(System.currentTimeMillis());
            address.setSequence(response.sequence);
            address.setMessageId(response.messageId);
            address.setStatus(response.status);
            // The status text is looked up from the numeric status, so an unknown code gets
            // whatever description StatusCodes gives for it.
            address.setStatusText(StatusCodes.getDescription(response.status));
            return true;
        } else if (command.commandId == 0x80000005) {
            SmiasDeliverResponse response = (SmiasDeliverResponse)packet;
            AddressInfo address = envelope.getAddressInfo();
            address.setTime(System.currentTimeMillis());
            address.setSequence(response.sequence);
            address.setMessageId(Hex.toHex((System.currentTimeMillis() << 32) | (response.sequence & 0xFFFFFFFFL)));
            address.setStatus(response.status);
            address.setStatusText(StatusCodes.getDescription(response.status));
            return true;
        }
        // Any other command id leaves the envelope untouched and reports failure to the caller.
        Logger.error("SMIASGateway(" + getName() + ").setResponse : " + "fail to set response of packet !",
                     36028798092705792L);
        return false;
    }

    protected final Packet getResponse(Packet packet) {
        ResponsePacket request = (ResponsePacket)packet;
        Packet response;
        // Requests 1, 2 and 6 to 8 get a bare reply carrying only the sequence; only submit and
        // deliver also pass through handleRequest.
        switch (request.commandId) {
            case 1: {
                response = new SmiasConnectResponse(request.sequence);
                break;
            }
            case 2: {
                response = new TerminateRequestPacket(request.sequence);
                break;
            }
            case 4: {
                response = new SmiasSubmitResponse(request.sequence);
                // A request already carrying a non-zero status is not handled and that status is
                // echoed back; only a zero status passes it on.
                if (request.status == 0) {
                    // A request the gateway does not take is refused with 9 (system error).
                    ((SmiasSubmitResponse)response).status
                            = handleRequest(request) ? 0 : 9;
                    ((SmiasSubmitResponse)response).messageId = Hex.toHex(lastSequence);//设置消息标识
                } else {
                    ((SmiasSubmitResponse)response).status = request.status;
                }
                break;
            }
            case 5: {
                response = new SmiasDeliverResponse(request.sequence);
                if (request.status == 0) {
                    ((SmiasDeliverResponse)response).status
                            = handleRequest(request) ? 0 : 9;
                } else {
                    ((SmiasDeliverResponse)response).status = request.status;
                }
                break;
            }
            case 6: {
                response = new SmiasQueryResponse(request.sequence);
                break;
            }
            case 7: {
                response = new SMIASCancelResponse(request.sequence);
                break;
            }
            case 8: {
                response = new SmiasActiveTestResponse(request.sequence);
                break;
            }
            default: {
                // An unknown command id gets no reply at all; the null return means nothing is
                // sent back.
                Logger.error("SMIASGateway(" + getName() + ").getResponse : " + "invalid SMIAS request !",
                             36028798092705792L);
                return null;
            }
        }
        // Copying the request's index and address sends the reply back along the same route, tied
        // to the request it answers.
        response.index = request.index;
        response.setAddress(request.getAddress());
        return response;
    }
}
