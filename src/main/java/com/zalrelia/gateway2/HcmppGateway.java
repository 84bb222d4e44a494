/*
 * Adapts the SMS gateway to HCMPP carried over HTTP, where each packet is a set of named string
 * fields. getRequest turns an outgoing envelope into a CMPPSubmit or CMPPDeliver request, and
 * getMessage rebuilds an envelope from an incoming one. setResponse records a submit or deliver
 * answer on the envelope, and getResponse builds the answer for an incoming request. The field
 * submitSequence is written by getMessage and read by getResponse after handleRequest returns, so
 * an incoming submit's generated id is what goes back as msg_id. For status reports, getRequest
 * and getMessage swap the terminal fields in mirror image, so a report sent by one gateway reads
 * back with the same source and destination.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.cmpp.CmppSequence;
import com.zalrelia.cmpp.FeeType;
import com.zalrelia.cmpp.FeeUserType;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.cmpp.StatusCodes;
import com.zalrelia.net.connector.http.HcmppConnector;
import com.zalrelia.protocol.packet.Request;
import com.zalrelia.protocol.packet.Response;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.session2.HttpSession;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.sms.convert.request.RequestConverter;

import java.io.File;

/**
 * HCMPP 网关实例
 */

public final class HcmppGateway extends SmHttpGateway {
    /**
     * Hex-encoded, this is the message id given to the most recent incoming CMPPSubmit in
     * getMessage. It is the only state shared between calls, and getResponse reads it when it
     * answers a submit.
     */
    private long submitSequence;

    /**
     * Makes the ids for incoming submits and for every outgoing deliver or report. It is built
     * from the gateway name, and finalize drops it to null.
     */
    private IdGenerator idGenerator;

    /**
     * Calls the private constructor with the fixed type "gateway.hcmpp", so each public instance
     * has that gateway type.
     */
    public HcmppGateway(String name) {
        this("gateway.hcmpp", name);
        idGenerator = new IdGenerator(name);
    }

    private HcmppGateway(String type, String name) {
        super(type, name);
        idGenerator = new IdGenerator(name);
    }

    /**
     * Lets the base class run its finalization first, then drops the id generator.
     */
    public final void finalize() {
        super.finalize();
        idGenerator = null;
    }

    /**
     * The session name is the gateway name plus the hex of the id, for example "gw.session[...]"
     * for a gateway named "gw".
     */
    public final AuthenticatedSession createSession(int id, String login) {
        AuthenticatedSession session = null;

        String name = getName() + ".session[" + Hex.toHex(id) + "]";

        // The suffix test is literal. A login ending in "transceiver" does not end in "receiver"
        // (its last eight characters are "nsceiver"), so such logins, and all others, go to the
        // base class.
        if (login.endsWith("transmitter") || login.endsWith("receiver")) {
            session = new HttpSession(login, name, new HcmppConnector());
            session.setId(id);

            String filename = Hex.toHex(id);
            // Each HTTP session gets its own subdirectory under the gateway home, named by the hex
            // form of its id.
            session.setHome(new File(getHome(), filename));
        } else
            session = super.createSession(id, login);

        return session;
    }

    /**
     * Bit 0x1 is set when any session type with open sessions posts CMPPSubmit (4), and bit 0x2
     * when any posts CMPPDeliver (5). Types with no sessions add nothing.
     */
    protected final int queryExportableMask() {
        int mask = 0;
        for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
            String type = SessionTypes.sessionTypes[i];
            // Only session types that have open sessions count. For example, if only
            // "session.client.receiver" has sessions, the mask is 0x2; if a transceiver has
            // sessions, it is 0x3.
            if (countSessions(type) > 0) {
                mask |= isPostedBy(type, 4) ? 0x1
                        : 0;
                mask |= isPostedBy(type, 5) ? 0x2
                        : 0;
            }
        }
        return mask;
    }

    /**
     * The HCMPP requests an HTTP session type posts: a client transmitter CMPPSubmit (4), a
     * client receiver CMPPDeliver (5), a client transceiver both. Server sessions only answer.
     * (The CMPP session table names the ISMG's sessions server sessions, which over HTTP are the
     * ones posting CMPPDeliver as clients.)
     */
    private static boolean isPostedBy(String type, int command) {
        if (type.equals("session.client.transmitter"))
            return command == 4;
        if (type.equals("session.client.receiver"))
            return command == 5;
        if (type.equals("session.client.transceiver"))
            return command == 4 || command == 5;
        return false;
    }

    /**
     * 获取请求的短信发送包
     *
     * @param envelope 请求的短信
     * @return 短信发送包
     */
    protected final Packet getRequest(Envelope envelope) {
        // Reports never take the submit path. A report, or any message when submit is disabled,
        // goes to the deliver branch if deliver is enabled; otherwise the method logs and returns
        // null.
        if (isSubmitEnabled() && !envelope.isReport()) { // CMPP短信提交
            envelope.setOutbound(true);
            Request request = new Request(3);

            request.put("command_id", "CMPPSubmit");

            Address address = request.getAddress();
            if (address == null) {
                address = new Address();
                request.setAddress(address);
            }
            address.setSrcAddr(envelope.srcAddr());
            address.setDestAddr(envelope.destAddr());

            long atTime = envelope.getAtTime();
            // Scheduled and validity times are put only when they are positive, so an envelope
            // with 0 leaves those fields out of the request.
            if (atTime > 0)
                request.put("at_time", TimeUtil.format(atTime));

            long validTime = envelope.getValidTime();
            if (validTime > 0)
                request.put("valid_time", TimeUtil.format(validTime));

            request.put("src_terminal_id", envelope.srcTermId());

            // The count goes in dest_url_tl, and each destination goes under an indexed key. Two
            // destinations give "2", dest_terminal_id[0] and dest_terminal_id[1]; a count of 0
            // gives "0" and no indexed keys.
            int count = envelope.getDestCount();

            request.put("dest_url_tl", Integer.toString(count));

            for (int i = 0; i < count; i++)
                request.put("dest_terminal_id[" + i + "]", envelope
                        .getDestinationAt(i));

            AddressInfo addressInfo = envelope.getAddressInfo();
            // The submit sequence is taken from CmppSequence for command 4 and written back into
            // the envelope's address info. msg_level then carries that same value, not a priority
            // taken from the envelope.
            addressInfo.setSequence(CmppSequence.forCommand(4));

            request.msgLevel = addressInfo.getSequence();
            request.put("msg_level", Integer.toString(request.msgLevel));

            ServiceInfo serviceInfo = envelope.getServiceInfo();
            request.put("service_id", serviceInfo.getServiceId());
            request.put("msg_src", serviceInfo.getServiceCode());
            request.put("fee_type", FeeType.decodeFee(serviceInfo
                    .getFeeType()));
            request
                    .put("fee_code", Integer.toString(serviceInfo.getFeeCode()));

            LinkInfo linkInfo = envelope.getLinkInfo();
            // The fee user type is turned into a byte by FeeUserType and sent as its decimal text.
            request.put("fee_user_type", Byte.toString(FeeUserType
                    .fromType(linkInfo.getFeeUserType())));
            request.put("fee_terminal_id", linkInfo.getValue());

            // The choices are checked in order. A requested report gives "1" even for a special
            // link; a special link without a report request gives "2"; anything else gives "0".
            if (envelope.isNeedReport()) // 状态报告请求标志
                request.put("registered_delivery", "1");
            else if (linkInfo.isSpecial())
                request.put("registered_delivery", "2");
            else
                request.put("registered_delivery", "0");

            boolean success = false;

            Object object = envelope.getMessageBody();
            if (object instanceof MessageBuilder) {
                MessageBuilder messageBody = (MessageBuilder) object;

                request.put("msg_fmt", Byte.toString(messageBody.getDataCoding()));
                request.put("tp_pid", Byte.toString(messageBody
                        .getProtocolId()));
                // Only the 0x40 bit of the ESM class is sent, as tp_udhi "1" or "0". For example,
                // an ESM class of 0x43 gives "1", and 0x03 gives "0".
                request.put("tp_udhi", Byte.toString((messageBody
                        .getEsmClass() & 0x40) != 0 ? (byte) 1 : (byte) 0));

                byte[] content = messageBody.getContent();
                request.put("msg_content", Hex.toHex(content));
                // msg_length is the byte count of the raw content, for example 70 for 70 bytes,
                // and 0 when the content is null.
                request.put("msg_length", Integer
                        .toString(content != null ? content.length : 0));

                // look for CMPP sender control parameters
                MessageSender sender = (MessageSender) messageBody.getSender(false);
                // The CMPP sender keys read here are the ones getMessage writes for an incoming
                // deliver. A missing msg_id or packet field falls back to 0.
                if (sender != null) {
                    if (sender.has("CMPP", false)) {
                        request.put("msg_id", Hex.toHex(sender.get(
                                "CMPP.msg_id", 0L)));

                        request.put("pk_total", Byte.toString(sender.getByte(
                                "CMPP.pk_total", (byte) 0)));

                        request.put("pk_number", Byte.toString(sender.getByte(
                                "CMPP.pk_number", (byte) 0)));
                    }
                }

                success = true;
            } else
                Logger.log("CMPPSubmitRequest.getRequest : "
                        + "fail to get SSMP message body !", 36028805608898560L);

            // When the body is not a MessageBuilder, null is returned, but the envelope has
            // already been marked outbound and its sequence has already been set.
            return success ? request : null;
        } else if (isDeliverEnabled()) { // CMPP短信下发
            // A fresh id is taken on every deliver call. The same id value goes either into the
            // report id or into the message id, depending on the kind of envelope.
            String msgId = Hex.toHex(idGenerator.next());

            if (envelope.isReport()) {
                envelope.setReportMsgId(msgId);
            } else {
                envelope.setMessageId(msgId);
                // An ordinary deliver gets its sequence from nextSequence(). A report has its
                // sequence set below from CmppSequence for command 5 instead.
                envelope.getAddressInfo().setSequence(nextSequence());
            }
            envelope.setOutbound(false);
            Request request = new Request(3);

            request.put("command_id", "CMPPDeliver");

            Address address = request.getAddress();
            if (address == null) {
                address = new Address();
                request.setAddress(address);
            }
            address.setSrcAddr(envelope.srcAddr());
            address.setDestAddr(envelope.destAddr());

            request.put("service_id", envelope.getServiceInfo().getServiceId());

            AddressInfo info = envelope.getAddressInfo();
            if (envelope.isReport())
                info.setSequence(CmppSequence.forCommand(5));

            // For delivers, msg_level carries the envelope sequence, just as it does for submits.
            // Unlike the submit path, it is not put into the fields here.
            request.msgLevel = info.getSequence();

            if (envelope.isReport()) {
                request.put("registered_delivery", "1");

                request.put("msg_id", envelope.getReportMessageId());

                // These report values are put before the body is read. When the body is a
                // MessageBuilder, the code below puts msg_fmt, tp_pid, tp_udhi and msg_length
                // again under the same keys from the body.
                request.put("msg_length", "60");

                request.put("msg_fmt", "4");

                request.put("tp_pid", "0");

                request.put("tp_udhi", "0");

                // When no submit info is held, the message id, the id of the message reported, is used.
                if (envelope.hasAltAddr())
                    request.put("submit_id", info.getMessageId());
                else
                    request.put("submit_id", envelope.getMessageId());

                // The status, done time and SMSC sequence come from the envelope's report status,
                // and the submit time comes from its address info.
                ReportStatus report = envelope.getReportStatus();
                request.put("status", report.getStatus());
                request.put("done_time", TimeUtil
                        .format(report.getDoneTime()));
                request.put("smsc_sequence", Integer.toString(report
                        .getSequenceId()));

                request.put("submit_time", TimeUtil.format(info.getTime()));

                // The terminals are swapped because the report goes back toward the original
                // sender. Both destination fields carry the envelope's source terminal, and the
                // source field carries its destination terminal; getMessage reverses this.
                request.put("dest_terminal_id", envelope.srcTermId());
                request.put("destination_id", envelope.srcTermId());
                request.put("src_terminal_id", envelope.destTermId());
            } else {
                request.put("msg_id", envelope.getMessageId());
                request.put("src_terminal_id", envelope.srcTermId());
                request.put("destination_id", envelope.destTermId());
            }

            boolean success = false;

            Object messageBody = envelope.getMessageBody();
            if (messageBody instanceof MessageBuilder) {
                MessageBuilder body = (MessageBuilder) messageBody;

                // The data coding is sent as decimal text, for example "8" for a coding of 8.
                request.put("msg_fmt", Integer.toString(body.getDataCoding()));

                request.put("tp_pid", Byte.toString(body.getProtocolId()));

                request.put("tp_udhi", Byte.toString(((body.getEsmClass() & 0x40) != 0) ? (byte) 1
                        : (byte) 0));

                byte[] content = body.getContent();

                request.put("msg_content", Hex.toHex(content));
                request.put("msg_length", Integer
                        .toString(content != null ? content.length : 0));

                success = true;
            } else
                Logger.log("CMPPDeliverRequest.getRequest : "
                        + "fail to get SSMP message body !", 36028805608898560L);

            return success ? request : null;
        } else
            Logger.log("HCMPPGateway(" + getName() + ").getRequest : "
                    + "message is not exportable !", 36028798092705792L);

        // This point is reached only when neither the submit branch nor the deliver branch
        // applies.
        return null;
    }

    /**
     * 获取请求报文中的短信
     *
     * @param packet 请求报文
     * @return 请求报文中的短信
     */
    protected final Envelope getMessage(Packet packet) {
        Request request = (Request) packet;
        String command = request.get("command_id");

        Envelope envelope = null;

        // A null or empty command_id yields null, and so does any command other than the two
        // handled here. Each of these cases is logged.
        if (command != null && command.length() > 0) {
            if (command.equals("CMPPSubmit")) { // CMPP短信提交
                envelope = new Envelope();
                envelope.setMessage(new MessageBuilder());

                envelope.setStatus(request.status);
                envelope.setGatewayName(getName());

                PacketHeader header = envelope.getHeader();
                // The generated id becomes the new envelope's message id and is also kept in
                // submitSequence, so getResponse can return it as msg_id.
                submitSequence = idGenerator.next();
                header.setMsgId(Hex.toHex(submitSequence));

                // RequestConverter fills the rest of the envelope from the request fields. If it
                // returns false, the envelope is dropped and null is returned.
                boolean success = RequestConverter.convert(envelope, request);

                if (!success)
                    envelope = null;

            } else if (command.equals("CMPPDeliver")) { // CMPP短信下发
                envelope = new Envelope();
                envelope.setMessage(new MessageBuilder());
                envelope.setStatus(request.status);

                PacketHeader header = envelope.getHeader();

                header.setSequence(request.sequence);
                header.setMsgId(request.get("msg_id"));
                header.setPriority(request.msgLevel);

                envelope.getServiceInfo().setServiceId(request.get("service_id"));

                // Only the low four bits decide whether this is a report. For example, "17" gives
                // 17 & 0x0f = 1, which is a report, while "2" is not; a missing field counts as 0.
                envelope.setReport((request.getInt("registered_delivery", 0) & 0x0f) == 1);
                if (envelope.isReport()) {
                    AddressInfo info = envelope.getAddressInfo();

                    info.setSubmitId(request.get("submit_id"));

                    String time = request.get("submit_time");
                    // Times shorter than ten characters, or missing times, are not parsed, and the
                    // field keeps whatever value the envelope already held.
                    if (time != null && time.length() >= 10)
                        info.setTime(TimeUtil.parse(time));

                    ReportStatus report = envelope.getReportStatus();
                    report.setMsgId(request.get("msg_id"));
                    report.setStatus(request.get("status"));
                    time = request.get("done_time");
                    if (time != null && time.length() >= 10)
                        report.setDoneTime(TimeUtil.parse(time));

                    // For a report, the source terminal comes from destination_id and the
                    // destination terminal from src_terminal_id. This mirrors the swap getRequest
                    // makes when it sends a report.
                    envelope.setSrcTermId(request.get("destination_id"));
                    // Any destinations already on the envelope are removed first, so the single
                    // terminal from the packet takes their place.
                    if (envelope.getDestCount() > 0)
                        envelope.clearDestinations();
                    envelope.setDestTermId(request.get("src_terminal_id"));
                } else {
                    envelope.setSrcTermId(request.get("src_terminal_id"));
                    if (envelope.getDestCount() > 0)
                        envelope.clearDestinations();
                    envelope.setDestTermId(request.get("destination_id"));
                }

                boolean success = false;

                Object messageBody = envelope.getMessageBody();
                if (messageBody instanceof MessageBuilder) {
                    MessageBuilder body = (MessageBuilder) messageBody;

                    // When msg_fmt is missing, the data coding is 15 (gb2312).
                    body.setDataCoding(request.getByte("msg_fmt", (byte) 15));

                    body.setProtocolId(request.getByte("tp_pid", (byte) 0));

                    // Any nonzero tp_udhi becomes ESM class 64 (0x40), the same bit that
                    // getRequest checks when it sends tp_udhi.
                    byte esmClass = request.getByte("tp_udhi", (byte) 0);
                    if (esmClass == 0)
                        esmClass = 0;
                    else
                        esmClass = 64;

                    body.setEsmClass(esmClass);

                    // The content arrives hex-encoded in msg_content and is decoded back to bytes.
                    body.setContent(Hex.toBytes(request.get("msg_content")));

                    // The packet's msg_id and registered_delivery are stored under CMPP keys,
                    // which getRequest reads back when the message is later submitted.
                    MessageSender sender = (MessageSender) body.getSender(true);
                    if (sender != null) {
                        sender.put("CMPP", true);

                        sender.put("CMPP.msg_id", request.getLong("msg_id", 0L));

                        sender.put("CMPP.registered_delivery", request.getByte("registered_delivery", (byte) 0));
                    }

                    success = true;
                } else
                    Logger.log("CMPPDeliverMessage.getMessage : "
                            + "fail to get SSMP message body !", 36028805608898560L);

                if (!success)
                    envelope = null;
            } else
                Logger.log("HCMPPGateway(" + getName() + ").getMessage : "
                        + "command(" + command + ") not supported !", 36028798092705792L);
        } else
            Logger.log("HCMPPGateway(" + getName() + ").getMessage : "
                    + "fail to get command_id from packet !", 36028798092705792L);

        // The result is null on any failure, and on success it is an envelope built from this
        // packet alone.
        return envelope;
    }

    /**
     * 设置短信的提交/发送的回复内容
     *
     * @param envelope 短信
     * @param packet   回复报文
     * @return 是否成功
     */
    protected final boolean setResponse(Envelope envelope, Packet packet) {
        Response response = (Response) packet;
        String command = response.get("command_id");

        if (command != null && command.length() > 0) {
            if (command.equals("CMPPSubmitResponse")) {
                AddressInfo info = envelope.getAddressInfo();
                // The response time is taken from the local clock when the answer is processed,
                // not from any field in the packet.
                info.setTime(System.currentTimeMillis());

                info.setSequence(response.sequence);
                info.setSubmitId(response.get("msg_id"));

                // A missing result is recorded as -1, and its description comes from StatusCodes.
                int result = response.getInt("result", -1);
                info.setResult(result);
                info.setDescription(StatusCodes.describe(result));

                return true;
            } else if (command.equals("CMPPDeliverResponse")) {
                AddressInfo info = envelope.getAddressInfo();
                info.setTime(System.currentTimeMillis());

                info.setSequence(response.sequence);

                // For a report, the msg_id in the response goes into the envelope's own message
                // id. For an ordinary deliver, it goes into the submit id.
                if (envelope.isReport())
                    envelope.setMsgId(response.get("msg_id"));
                else
                    info.setSubmitId(response.get("msg_id"));

                int result = response.getInt("result", -1);
                info.setResult(result);
                info.setDescription(StatusCodes.describe(result));

                return true;
            } else
                Logger.log("HCMPPGateway(" + getName() + ").setResponse : "
                        + "command(" + command + ") not supported !", 36028798092705792L);
        } else
            Logger.log("HCMPPGateway(" + getName() + ").getMessage : "
                    + "fail to get command_id from packet !", 36028798092705792L);

        // False is returned only when command_id is missing or not one of the two responses
        // handled here, and both cases are logged.
        return false;
    }

    /**
     * 根据短信发送包获取发送回复报文
     *
     * @param packet 短信发送包
     * @return 回复报文
     */
    protected final Packet getResponse(Packet packet) {
        Request request = (Request) packet;
        String command = request.get("command_id");

        Response response = null;
        if (command != null && command.length() > 0) {
            if (command.equals("CMPPSubmit")) { // CMPP短信提交
                response = new Response(200);
                response.put("command_id", "CMPPSubmitResponse");
                // When the request status is nonzero, that status goes on the response itself and
                // no result or msg_id is put.
                // A request the gateway cannot take in (no dest_terminal_id or msg_content) is
                // answered with result 1, invalid message structure: its status is still 0 here.
                if (request.status == 0) {
                    response.put("result", handleRequest(request) ? "0" : "1");
                    // msg_id is read after handleRequest returns, so it is the value
                    // submitSequence holds at that point. Within this class, only getMessage
                    // writes that field.
                    response.put("msg_id", Hex.toHex(submitSequence));
                } else
                    response.setStatus(request.status);
            } else if (command.equals("CMPPDeliver")) { // CMPP短信下发
                response = new Response(200);
                response.put("command_id", "CMPPDeliverResponse");
                if (request.status == 0)
                    response.put("result", handleRequest(request) ? "0" : "1");
                else
                    response.setStatus(request.status);
                // The deliver response always echoes the request's msg_id, whether or not the
                // request status was zero.
                response.put("msg_id", request.get("msg_id"));
            } else
                Logger.log("HCMPPGateway(" + getName() + ").getResponse : "
                        + "invalid CMPP request !", 36028798092705792L);

            // Sequence, msgLevel, address and meta are carried over so that the response can be
            // matched to its request.
            if (response != null) { // copy other fields
                response.sequence = request.sequence;
                response.msgLevel = request.msgLevel;
                response.setAddress(request.getAddress());
                response.setMeta(request.getMeta());
            }
        } else
            Logger.log("HCMPPGateway(" + getName() + ").getResponse : "
                    + "invalid CMPP command !", 36028798092705792L);

        // Null is returned for a missing or unknown command, and in that case the copy step above
        // is skipped.
        return response;
    }
}
