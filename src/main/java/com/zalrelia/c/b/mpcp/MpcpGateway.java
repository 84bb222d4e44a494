/*
 * Translates between the gateway's Envelope messages and MPCP packets. getRequest turns an
 * outgoing Envelope into a submit or deliver packet, depending on which export mask is set.
 * getMessage turns incoming submit (command 3) and deliver (command 4) packets into Envelopes.
 * setResponse copies a submit or deliver response packet into the Envelope's response info.
 * getResponse builds the reply to each incoming request. idGenerator supplies fresh ids, and
 * lastMessageId carries an incoming submit's id from getMessage to its submit response. An "MPCP"
 * entry in the body extension carries the message mode from an imported packet to a later export.
 */
package com.zalrelia.c.b.mpcp;

import com.zalrelia.Hex;
import com.zalrelia.Log;
import com.zalrelia.TimeUtil;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.session.mpcp.MpcpSession;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.mpcp.submit.MpcpSubmitMessageWriter;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.Address;
import com.zalrelia.mpcp.ActiveTestResponse;
import com.zalrelia.mpcp.BindResponsePacket;
import com.zalrelia.mpcp.MPCPDeliver;
import com.zalrelia.mpcp.DeliverResponse;
import com.zalrelia.mpcp.CommandIds;
import com.zalrelia.mpcp.MPCPPacket;
import com.zalrelia.smias.StatusCodes;
import com.zalrelia.mpcp.MpcpSubmitMessage;
import com.zalrelia.mpcp.SubmitResponse;
import com.zalrelia.mpcp.MPCPLogoutResponse;
import com.zalrelia.SequenceGenerator;

import java.io.File;

public final class MpcpGateway extends BaseGateway {

    /**
     * Supplies fresh ids: one for each deliver built in getRequest and one for each incoming
     * submit read in getMessage.
     */
    private SequenceGenerator idGenerator;
    /**
     * Holds the id of the most recent incoming submit. getMessage writes it and getResponse reads
     * it, so the value is shared across successive packets rather than kept per packet.
     */
    private long lastMessageId;

    public MpcpGateway(String name) {
        this("gateway.mpcp", name);
        // This generator replaces the one built in the private constructor. Both are built from
        // the same name.
        this.idGenerator = new SequenceGenerator(name);
    }

    private MpcpGateway(String tag, String name) {
        super(tag, name);
        this.idGenerator = new SequenceGenerator(name);
    }

    @Override
    public final void finalize() {
        super.finalize();
        // Runs the base cleanup first, then drops the generator reference.
        idGenerator = null;
    }

    @Override
    public final Authenticator createAuthentication(Config n) {
        return new MpcpRequestHandler(n);
    }

    @Override
    public final AuthenticatedSession createSession(int id, String servicePrefix) {

        MpcpSession session = null;
        String prefix = getName() + ".session[" + Hex.format(id) + "]";
        // Only prefixes that SessionRoles accepts become an MpcpSession; BaseGateway builds all
        // the rest.
        if (SessionRoles.hasRole(servicePrefix)) {
            session = new MpcpSession(servicePrefix, prefix);
            session.setId(id);
            String fileName = Hex.format(id);

            // Unlike the FTP gateways, the session gets a home path rather than a log file: a path
            // named by the hex id directly under the gateway home, which this method does not
            // create.
            File logpath = new File(getHome(), fileName);

            session.setHome(logpath);
        } else {
            return super.createSession(id, servicePrefix);

        }

        return session;
    }

    @Override
    protected final int queryExportableMask() {
        // bit 0: capability 3, bit 1: capability 4 of any session type in use
        int capabilities = 0;
        // Looks at every known session type and ORs in bits only for types with at least one
        // session counted. For example, if one type in use matches capability 3 and another
        // matches 4, the result is 1 | 2 = 3; with no sessions it stays 0.
        for (int index = 0; index < SessionTypes.sessionTypes.length; index++) {
            String name = SessionTypes.sessionTypes[index];
            if (countSessions(name) > 0) {
                capabilities = capabilities
                        | (MpcpSession.matchesSessionType(name, 3) ? 1 : 0)
                        | (MpcpSession.matchesSessionType(name, 4) ? 2 : 0);
            }
        }
        return capabilities;
    }

    @Override
    protected final Packet getRequest(Envelope message) {
        // Non-report messages go out as submits when the submit mask is set. Reports, and any
        // message when only the deliver mask is set, fall through to the deliver path. With
        // neither mask set, the message is logged and null is returned.
        if (isSubmitMaskSet() && !message.isReport()) {
            message.setOutbound(true);
            MpcpSubmitMessage request = new MpcpSubmitMessage();

            // The packet may come without an Address, so one is created before the origin and
            // destination are copied in.
            Address route = request.getAddress();
            if (route == null) {
                route = new Address();
                request.setAddress(route);
            }
            route.setOrigin(message.getOrigin());
            route.setDestination(message.getDestination());

            long scheduleTime = message.getScheduleTime();
            // A time of 0 or less counts as unset and leaves the packet's field untouched.
            if (scheduleTime > 0L) {
                request.scheduleTime = TimeUtil.formatCompact(scheduleTime);
            }
            long expireTime = message.getExpireTime();
            if (expireTime > 0L) {
                request.expireTime = TimeUtil.formatCompact(expireTime);
            }
            request.sourceAddress = message.getSource();
            request.destinationAddress = message.getDestination();

            AddressInfo response = message.getResponse();
            // Records in the response info which command the message went out as; the packet's
            // index is taken from the response priority.
            response.setCommand(CommandIds.encodeCommandId(request.commandId));
            request.index = response.getPriority();

            ServiceInfo fee = message.getServiceInfo();
            request.serviceType = fee.getServiceCode();
            request.feeCode = fee.getFeeCode();
            String feeType = fee.getFeeType();
            byte feeTypeCode;
            // Maps the fee type name, ignoring case, to a code from BILLING 0 up to
            // CHARGE_BY_ITSELF 5. A null, empty or unknown name gets 1, the same code as
            // FREE_OF_CHARGE.
            if (feeType != null && feeType.length() > 0) {
                if (feeType.equalsIgnoreCase("BILLING")) {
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
            } else {
                feeTypeCode = 1;
            }
            request.feeType = feeTypeCode;
            request.fixedFee = fee.getFeeValue();

            LinkInfo payer = message.getFeePayer();
            String payerType = payer.getType();
            byte payerTypeCode;
            // Payer type codes are SOURCE_PEER 1, SERVICE_PROVIDER 2 and OTHERS 3. A null or empty
            // name, DESTINATION_PEERS, or any other name gives 0.
            if (payerType != null && payerType.length() > 0 && !payerType.equalsIgnoreCase("DESTINATION_PEERS")) {
                if (payerType.equalsIgnoreCase("SOURCE_PEER")) {
                    payerTypeCode = 1;
                } else if (payerType.equalsIgnoreCase("SERVICE_PROVIDER")) {
                    payerTypeCode = 2;
                } else if (payerType.equalsIgnoreCase("OTHERS")) {
                    payerTypeCode = 3;
                } else {
                    payerTypeCode = 0;
                }
            } else {
                payerTypeCode = 0;
            }
            request.payerType = payerTypeCode;
            request.payerAddress = payer.getValue();

            // Bit 0 asks for a report. When no report is wanted, the whole flag byte is reset to 0
            // instead, clearing any bits set before this point. Bit 1 then marks a special payer.
            if (message.isReportRequested()) {
                request.flags |= 1;
            } else {
                request.flags = 0;
            }
            if (payer.isSpecial()) {
                request.flags |= 2;
            }

            // Without a MessageBuilder body the packet cannot be filled in, so it is abandoned and
            // null is returned.
            if (!(message.getBody() instanceof MessageBuilder)) {
                Log.write("MPCPSubmitRequest.getRequest : fail to get SSMP message body !", 36028805608898560L);
                return null;
            }
            MessageBuilder body = (MessageBuilder) message.getBody();
            request.messageCoding = body.getCharset();
            request.protocolId = body.getProtocolId();
            // Body option 0x40 is carried as flag bit 3 (value 8); getMessage maps it back the
            // other way.
            request.flags |= (body.getOptions() & 0x40) != 0 ? 8 : 0;
            request.shortMessage = body.getContent();
            // Null content gives a length of 0.
            request.messageLength = request.shortMessage != null ? request.shortMessage.length : 0;
            MessageSender extension = (MessageSender) body.getExtension(false);
            // Only an extension marked "MPCP", such as the one getMessage stores, adds bits. For
            // example, mode 0x35 masked to 0x30 and ORed with flags 0x09 gives 0x39.
            if (extension != null && extension.getBoolean("MPCP", false)) {
                // the upper four bits of the message mode join the flags
                request.flags = (byte) (extension.getByte("MPCP.message_mode", (byte) 0) & 0xf0 | request.flags);
            }
            // The "MPCP" marker is removed whether or not it was used, so the extension stops
            // reading as MPCP afterwards.
            if (extension != null) {
                extension.remove("MPCP");
            }
            return request;
        }
        if (isDeliverMaskSet()) {
            // Each deliver takes a fresh id from the generator. A report stores it as its report
            // id; any other message stores it as its message id, together with whether the gateway
            // wants a report for the delivery.
            String id = Hex.format(idGenerator.next());
            if (message.isReport()) {
                message.setReportId(id);
            } else {
                message.setMessageId(id);
                message.setDeliverNeededReport(isDeliverNeededReport());
            }
            message.setOutbound(false);
            MPCPDeliver request = new MPCPDeliver();

            Address route = request.getAddress();
            if (route == null) {
                route = new Address();
                request.setAddress(route);
            }
            route.setOrigin(message.getOrigin());
            route.setDestination(message.getDestination());

            request.serviceType = message.getServiceInfo().getServiceType();

            AddressInfo response = message.getResponse();
            response.setCommand(CommandIds.encodeCommandId(request.commandId));
            // The cast keeps only the low 8 bits of the response priority.
            request.priority = (byte) response.getPriority();

            // Bit 0 of the message mode marks a report. The report points at the submit it
            // answers, using the response's message id when there is a response and the message's
            // own id otherwise.
            if (message.isReport()) {
                request.messageMode |= 1;
                if (message.hasResponse()) {
                    request.submitId = response.getMessageId();
                } else {
                    request.submitId = message.getMessageId();
                }
                ReportStatus report = message.getReport();
                request.status = report.getStatus();
                // These times use TimeUtil.format, while the submit path uses formatCompact.
                request.doneTime = TimeUtil.format(report.getDoneTime());
                request.submitTime = TimeUtil.format(response.getTime());
                // A report's addresses are swapped so it travels from the original destination
                // back to the original source; getMessage swaps them back on import.
                request.destinationAddress = message.getSource();
                request.sourceAddress = message.getDestination();
            } else {
                request.messageId = message.getMessageId();
                request.sourceAddress = message.getSource();
                request.destinationAddress = message.getDestination();
            }

            if (!(message.getBody() instanceof MessageBuilder)) {
                Log.write("MPCPMessage.getMPCPDeliverRequest : fail to get SSMP message body !", 36028805608898560L);
                return null;
            }
            MessageBuilder body = (MessageBuilder) message.getBody();
            request.dataCoding = body.getCharset();
            request.protocolId = body.getProtocolId();
            // Body option 0x40 becomes message mode bit 3 (value 8), as in the submit path.
            request.messageMode |= (body.getOptions() & 0x40) != 0 ? 8 : 0;
            request.shortMessage = body.getContent();
            request.smLength = request.shortMessage != null ? request.shortMessage.length : 0;
            MessageSender extension = (MessageSender) body.getExtension(false);
            if (extension != null && extension.getBoolean("MPCP", false)) {
                // the upper four bits of the message mode join the flags
                request.messageMode = (byte) (extension.getByte("MPCP.message_mode", (byte) 0) & 0xf0 | request.messageMode);
            }
            if (extension != null) {
                extension.remove("MPCP");
            }
            return request;
        }
        Log.write("MPCPGateway(" + getName() + ").getRequest : " + "message is not exportable !", 36028798092705792L);
        return null;
    }

    @Override
    protected final Envelope getMessage(Packet packet) {
        MPCPPacket mpcpPacket = (MPCPPacket) packet;
        // Command 3 is an incoming submit. It gets a fresh id from idGenerator, which is kept in
        // lastMessageId so getResponse can return it, and MpcpSubmitMessageWriter fills in the
        // rest. If the writer reports failure, null is returned.
        if (mpcpPacket.commandId == 3) {
            MpcpSubmitMessage request = (MpcpSubmitMessage) packet;
            Envelope message = new Envelope();
            message.setBody(new MessageBuilder());
            message.setStatus(request.status);
            message.setGateway(getName());
            PacketHeader header = message.getHeader();
            lastMessageId = idGenerator.next();
            header.setId(Hex.format(lastMessageId));
            // The id the submit response gives back is also the message's own id; a report names it.
            message.setMessageId(header.getMessageId());
            if (MpcpSubmitMessageWriter.writeMessage(message, request)) {
                return message;
            }
            return null;
        }
        if (mpcpPacket.commandId == 4) {
            // Command 4 is an incoming deliver, which may be a plain message or a report depending
            // on message mode bit 0.
            MPCPDeliver request = (MPCPDeliver) packet;
            Envelope message = new Envelope();
            message.setBody(new MessageBuilder());
            message.setStatus(mpcpPacket.status);
            message.setGateway(getName());

            PacketHeader header = message.getHeader();
            header.setSequence(request.sequence);
            header.setTime(System.currentTimeMillis());
            header.setType(CommandIds.encodeCommandId(request.commandId));
            // Packs the current time above the sequence: the millis are shifted left 32 bits
            // (losing their top 32 bits) and ORed with the sequence read as unsigned 32 bits. The
            // mask keeps a negative sequence from sign-extending over the time bits; for example,
            // sequence -1 adds 0xFFFFFFFF, not 64 one-bits.
            header.setId(Hex.format(System.currentTimeMillis() << 32 | (request.sequence & 0xFFFFFFFFL)));
            header.setPriority(request.priority);
            message.getServiceInfo().setServiceType(request.serviceType);
            message.setReport((request.messageMode & 1) != 0);

            if (message.isReport()) {
                AddressInfo response = message.getResponse();
                // For a report, the packet's submitId becomes both the response's message id and
                // the report's message id.
                response.setMessageId(request.submitId);
                // times shorter than ten characters are not parsed
                if (request.submitTime != null && request.submitTime.length() >= 10) {
                    response.setTime(TimeUtil.parse(request.submitTime));
                }
                ReportStatus report = message.getReport();
                report.setSequenceId(request.sequence);
                report.setMessageId(request.submitId);
                report.setStatus(request.status);
                if (request.doneTime != null && request.doneTime.length() >= 10) {
                    report.setDoneTime(TimeUtil.parse(request.doneTime));
                }
                // For a report, the addresses are swapped back, undoing the swap getRequest makes
                // when exporting a report.
                message.setSource(request.destinationAddress);
                // Any destinations already on the envelope are cleared, so it ends with exactly
                // one address taken from the packet.
                if (message.getDestinationCount() > 0) {
                    message.clearDestinations();
                }
                message.addDestination(request.sourceAddress);
            } else {
                message.setSource(request.sourceAddress);
                if (message.getDestinationCount() > 0) {
                    message.clearDestinations();
                }
                message.addDestination(request.destinationAddress);
            }

            if (!(message.getBody() instanceof MessageBuilder)) {
                Log.write("MPCPDeliverMessage.getMessage : fail to get SSMP message body !", 36028805608898560L);
                return null;
            }
            MessageBuilder body = (MessageBuilder) message.getBody();
            body.setCharset(request.dataCoding);
            body.setProtocolId(request.protocolId);
            // Message mode bit 3 (value 8) becomes esm class 64 (0x40), the reverse of
            // getRequest's mapping.
            body.setEsmClass((request.messageMode & 8) == 0 ? (byte) 0 : (byte) 64);
            body.setContent(request.shortMessage);
            // Stores the "MPCP" marker and the full message mode so that a later getRequest on
            // this envelope can restore the mode's upper four bits.
            MessageSender extension = (MessageSender) body.getExtension(true);
            if (extension != null) {
                extension.setBoolean("MPCP", true);
                extension.put("MPCP.message_mode", request.messageMode);
            }
            return message;
        }
        Log.write("MPCPGateway(" + getName() + ").getMessage : " + "fail to get message from packet !", 36028798092705792L);
        return null;
    }

    @Override
    protected final boolean setResponse(Envelope message, Packet packet) {
        MPCPPacket mpcpPacket = (MPCPPacket) packet;
        // -2147483645 is 0x80000003, command 3 with the top bit set, and the packet is handled as
        // a SubmitResponse. Its sequence, message id and status, plus the status text, are copied
        // into the response info, stamped with the current time.
        if (mpcpPacket.commandId == -2147483645) {
            SubmitResponse submitResponse = (SubmitResponse) packet;
            AddressInfo response = message.getResponse();
            response.setTime(System.currentTimeMillis());
            response.setSequence(submitResponse.sequence);
            response.setMessageId(submitResponse.messageId);
            response.setStatus(submitResponse.status);
            response.setStatusText(StatusCodes.getDescription(submitResponse.status));
            return true;
        }
        // -2147483644 is 0x80000004, handled as a DeliverResponse. Its message id is built the
        // same way as in getMessage: the current time shifted left 32 bits, ORed with the sequence
        // read as unsigned.
        if (mpcpPacket.commandId == -2147483644) {
            DeliverResponse deliverResponse = (DeliverResponse) packet;
            AddressInfo response = message.getResponse();
            response.setTime(System.currentTimeMillis());
            response.setSequence(deliverResponse.sequence);
            response.setMessageId(Hex.format(System.currentTimeMillis() << 32 | (deliverResponse.sequence & 0xFFFFFFFFL)));
            response.setStatus(deliverResponse.status);
            response.setStatusText(StatusCodes.getDescription(deliverResponse.status));
            return true;
        }
        Log.write("MPCPGateway(" + getName() + ").setResponse : " + "fail to set response of packet !", 36028798092705792L);
        // Any other packet leaves the envelope untouched and returns false.
        return false;
    }

    @Override
    protected final Packet getResponse(Packet packet) {
        MPCPPacket request = (MPCPPacket) packet;
        Packet response;
        // Every reply reuses the request's sequence number. Bind (1), logout (2) and active test
        // (8) are acknowledged without further handling; any other command is logged and null is
        // returned.
        switch (request.commandId) {
            case 1:
                response = new BindResponsePacket(request.sequence);
                break;
            case 2:
                response = new MPCPLogoutResponse(request.sequence);
                break;
            case 3:
                SubmitResponse submitResponse = new SubmitResponse(request.sequence);
                response = submitResponse;
                // Only a request with status 0 is passed to handleRequest. A non-zero status is
                // echoed back unhandled, and that submit response carries no message id.
                if (request.status == 0) {
                    // A request the gateway does not take is refused with 9 (system error).
                    submitResponse.status = handleRequest(request) ? 0 : 9;
                    // The id returned is lastMessageId, the value getMessage assigned most
                    // recently for a submit, not one computed here for this request.
                    submitResponse.messageId = Hex.format(lastMessageId);
                    break;
                }
                submitResponse.status = request.status;
                break;
            case 4:
                DeliverResponse deliverResponse = new DeliverResponse(request.sequence);
                response = deliverResponse;
                if (request.status == 0) {
                    deliverResponse.status = handleRequest(request) ? 0 : 9;
                    break;
                }
                deliverResponse.status = request.status;
                break;
            case 8:
                response = new ActiveTestResponse(request.sequence);
                break;
            default:
                Log.write("MPCPGateway(" + getName() + ").getResponse : " + "invalid MPCP request !", 36028798092705792L);
                return null;
        }
        // The reply reuses the request's queue index and route.
        response.index = request.index;
        response.setAddress(request.getAddress());
        return response;
    }
}
