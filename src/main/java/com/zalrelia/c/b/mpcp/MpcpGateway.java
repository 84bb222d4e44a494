package com.zalrelia.c.b.mpcp;

import com.zalrelia.Hex;
import com.zalrelia.Log;
import com.zalrelia.TimeUtil;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.MpcpAuthenticator;
import com.zalrelia.core.gateway.ProtocolGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.core.session.SessionNames;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.session.mpcp.MpcpSession;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.convert.mpcp.SubmitConverter;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.Address;
import com.zalrelia.protocol.mpcp.ActiveTestResponse;
import com.zalrelia.protocol.mpcp.ConnectResponse;
import com.zalrelia.protocol.mpcp.DeliverRequest;
import com.zalrelia.protocol.mpcp.DeliverResponse;
import com.zalrelia.protocol.mpcp.MpcpCommand;
import com.zalrelia.protocol.mpcp.MpcpPacket;
import com.zalrelia.protocol.mpcp.MpcpStatus;
import com.zalrelia.protocol.mpcp.SubmitRequest;
import com.zalrelia.protocol.mpcp.SubmitResponse;
import com.zalrelia.protocol.mpcp.TerminateResponse;
import com.zalrelia.SequenceGenerator;
import com.zalrelia.text.Charsets;

import java.io.File;

/**
 * Converts between Message and MPCP packets. Submit (command 3) and deliver (command 4) go both
 * ways, and connect, terminate and active-test requests are answered.
 */
public final class MpcpGateway extends ProtocolGateway {

    /**
     * One generator feeds submit header ids in getMessage and deliver message or report ids in
     * getRequest. lastMessageId is written by getMessage and read by getResponse, and it is shared
     * by every session of this gateway.
     */
    private SequenceGenerator idGenerator;
    private long lastMessageId;

    public MpcpGateway(String s) {
        this("gateway.mpcp", s);
        // This generator replaces the one built in the private constructor. Both are built from
        // the same name s.
        this.idGenerator = new SequenceGenerator(s);
    }

    private MpcpGateway(String s, String s1) {
        super(s, s1);
        this.idGenerator = new SequenceGenerator(s1);
    }

    @Override
    public final void finalize() {
        // After this, idGenerator is null, so getRequest or getMessage would throw
        // NullPointerException.
        super.finalize();
        idGenerator = null;
    }

    @Override
    public final Authenticator createHandler(Config n) {
        return new MpcpAuthenticator(n);
    }

    @Override
    public final AuthenticatedSession openSession(int id, String servicePrefix) {

        MpcpSession session = null;
        String prefix = getName() + ".session[" + Hex.format(id) + "]";
        // Only prefixes that SessionNames accepts get an MpcpSession. The session prefix is the
        // gateway name plus ".session[" + hex id + "]".
        if (SessionNames.isSession(servicePrefix)) {
            session = new MpcpSession(servicePrefix, prefix);
            session.setId(id);
            String fileName = Hex.format(id);

            File logpath = new File(getLogDirectory(), fileName);

            session.setLogFile(logpath);
        } else {
            return super.openSession(id, servicePrefix);

        }

        return session;
    }

    @Override
    protected final int getCapabilities() {
        // bit 0: capability 3, bit 1: capability 4 of any session type in use
        int capabilities = 0;
        for (int index = 0; index < SessionTypes.NAMES.length; index++) {
            String name = SessionTypes.NAMES[index];
            if (getSessionCount(name) > 0) {
                capabilities = capabilities
                        | (MpcpSession.supports(name, 3) ? 1 : 0)
                        | (MpcpSession.supports(name, 4) ? 2 : 0);
            }
        }
        return capabilities;
    }

    @Override
    protected final Packet getRequest(Envelope message) {
        // The submit path takes only non-report messages. Reports, and anything that cannot be
        // submitted, fall through to the deliver path. If neither path applies, the method logs
        // and returns null.
        if (canSubmit() && !message.isReport()) {
            message.setOutbound(true);
            SubmitRequest request = new SubmitRequest();

            Address route = request.getAddress();
            if (route == null) {
                route = new Address();
                request.setAddress(route);
            }
            route.setOrigin(message.getOrigin());
            route.setDestination(message.getDestination());

            long scheduleTime = message.getScheduleTime();
            // Zero or negative times leave the field unset.
            if (scheduleTime > 0L) {
                request.scheduleTime = TimeUtil.formatCompact(scheduleTime);
            }
            long expireTime = message.getExpireTime();
            if (expireTime > 0L) {
                request.expireTime = TimeUtil.formatCompact(expireTime);
            }
            request.source = message.getSource();
            request.destinations = message.getDestinations();

            AddressInfo response = message.getResponse();
            response.setCommand(MpcpCommand.nameOf(request.commandId));
            request.version = response.getVersion();

            ServiceInfo fee = message.getServiceInfo();
            request.serviceCode = fee.getServiceCode();
            request.feeCode = fee.getFeeCode();
            String feeType = fee.getFeeType();
            byte feeTypeCode;
            // Matching is case-insensitive. Null, empty or unrecognised fee types all encode as 1,
            // the same code as FREE_OF_CHARGE.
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
            request.serviceId = payer.getServiceId();
            String payerType = payer.getType();
            byte payerTypeCode;
            // Null, empty, DESTINATION_PEERS and unrecognised payer types all encode as 0.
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

            // Bit 0 requests a status report. Without it the flags start from zero before bit 1
            // (active payer) and bit 3 are added.
            if (message.isReportRequested()) {
                request.flags |= 1;
            } else {
                request.flags = 0;
            }
            if (payer.isSpecial()) {
                request.flags |= 2;
            }

            // By this point the message is already marked outbound and its response command has
            // been changed. Returning null does not undo either.
            if (!(message.getBody() instanceof MessageBuilder)) {
                Log.write("MPCPSubmitRequest.getRequest : fail to get SSMP message body !", 36028805608898560L);
                return null;
            }
            MessageBuilder body = (MessageBuilder) message.getBody();
            request.encoding = Charsets.convert(body.getEncoding());
            request.protocolId = body.getProtocolId();
            // Body option bit 0x40 travels as flag bit 8, and getMessage maps it back.
            request.flags |= (body.getOptions() & 0x40) != 0 ? 8 : 0;
            request.content = body.getContent();
            request.contentLength = request.content != null ? request.content.length : 0;
            MessageSender extension = (MessageSender) body.getExtension(false);
            if (extension != null && extension.getBoolean("MPCP", false)) {
                // the upper four bits of the message mode join the flags
                request.flags = (byte) (extension.getByte("MPCP.message_mode", (byte) 0) & 0xf0 | request.flags);
            }
            // The MPCP marker is removed whether or not it was set, and message_mode is left in
            // place.
            if (extension != null) {
                extension.remove("MPCP");
            }
            return request;
        }
        if (canDeliver()) {
            // Every deliver consumes a new id. Reports store it as the report id and other
            // messages as the message id; only non-reports get an owner.
            String id = Hex.format(idGenerator.next());
            if (message.isReport()) {
                message.setReportId(id);
            } else {
                message.setMessageId(id);
                message.setOwner(getOwner());
            }
            message.setOutbound(false);
            DeliverRequest request = new DeliverRequest();

            Address route = request.getAddress();
            if (route == null) {
                route = new Address();
                request.setAddress(route);
            }
            route.setOrigin(message.getOrigin());
            route.setDestination(message.getDestination());

            request.linkId = message.getLinkInfo().getLinkId();
            request.serviceId = message.getFeePayer().getServiceId();

            AddressInfo response = message.getResponse();
            response.setCommand(MpcpCommand.nameOf(request.commandId));
            request.headerVersion = (byte) response.getVersion();

            // A report travels back toward the sender, so source and destination are swapped.
            // getMessage swaps them again for reports.
            if (message.isReport()) {
                request.flags |= 1;
                // The id from the submit response is preferred over the message's own id.
                if (message.hasResponse()) {
                    request.messageId = response.getMessageId();
                } else {
                    request.messageId = message.getMessageId();
                }
                ReportStatus report = message.getReport();
                request.reportStatus = report.getStatus();
                request.reportTime = TimeUtil.format(report.getDoneTime());
                request.responseTime = TimeUtil.format(response.getTime());
                request.destination = message.getSource();
                request.source = message.getDestinations();
            } else {
                request.messageId = message.getMessageId();
                request.source = message.getSource();
                request.destination = message.getDestinations();
            }

            // As on the submit path, ids and the outbound flag are already set when this check
            // fails.
            if (!(message.getBody() instanceof MessageBuilder)) {
                Log.write("MPCPMessage.getMPCPDeliverRequest : fail to get SSMP message body !", 36028805608898560L);
                return null;
            }
            MessageBuilder body = (MessageBuilder) message.getBody();
            request.encoding = Charsets.convert(body.getEncoding());
            request.protocolId = body.getProtocolId();
            request.flags |= (body.getOptions() & 0x40) != 0 ? 8 : 0;
            request.content = body.getContent();
            request.contentLength = request.content != null ? request.content.length : 0;
            MessageSender extension = (MessageSender) body.getExtension(false);
            if (extension != null && extension.getBoolean("MPCP", false)) {
                // the upper four bits of the message mode join the flags
                request.flags = (byte) (extension.getByte("MPCP.message_mode", (byte) 0) & 0xf0 | request.flags);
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
        MpcpPacket mpcpPacket = (MpcpPacket) packet;
        // Each submit consumes a generator id and records it in lastMessageId before conversion. A
        // failed SubmitConverter.fill still uses up the id.
        if (mpcpPacket.commandId == 3) {
            SubmitRequest request = (SubmitRequest) packet;
            Envelope message = new Envelope();
            message.setBody(new MessageBuilder());
            message.setStatus(request.status);
            message.setGateway(getName());
            PacketHeader header = message.getHeader();
            lastMessageId = idGenerator.next();
            header.setId(Hex.format(lastMessageId));
            if (SubmitConverter.fill(message, request)) {
                return message;
            }
            return null;
        }
        if (mpcpPacket.commandId == 4) {
            DeliverRequest request = (DeliverRequest) packet;
            Envelope message = new Envelope();
            message.setBody(new MessageBuilder());
            message.setStatus(request.status);
            message.setGateway(getName());

            PacketHeader header = message.getHeader();
            header.setSequence(request.sequence);
            header.setTime(System.currentTimeMillis());
            header.setCommand(MpcpCommand.nameOf(request.commandId));
            // The low 32 bits of the clock move into the upper half. Example: 0x0000018A12345678
            // ms with sequence 5 gives 0x1234567800000005.
            header.setId(Hex.format(System.currentTimeMillis() << 32 | request.sequence));
            header.setVersion(request.headerVersion);
            message.getLinkInfo().setLinkId(request.linkId);
            LinkInfo payer = message.getFeePayer();
            payer.setServiceId(request.serviceId);
            message.setReport((request.flags & 1) != 0);

            if (message.isReport()) {
                AddressInfo response = message.getResponse();
                response.setMessageId(request.messageId);
                // times shorter than ten characters are not parsed
                if (request.responseTime != null && request.responseTime.length() >= 10) {
                    response.setTime(TimeUtil.parse(request.responseTime));
                }
                ReportStatus report = message.getReport();
                report.setSequenceId(request.sequence);
                report.setMessageId(request.messageId);
                report.setStatus(request.reportStatus);
                if (request.reportTime != null && request.reportTime.length() >= 10) {
                    report.setTime(TimeUtil.parse(request.reportTime));
                }
                message.setSource(request.destination);
                // Clearing first leaves the message with exactly one destination.
                if (message.getDestinationCount() > 0) {
                    message.clearDestinations();
                }
                message.addDestination(request.source);
            } else {
                message.setSource(request.source);
                if (message.getDestinationCount() > 0) {
                    message.clearDestinations();
                }
                message.addDestination(request.destination);
            }

            if (!(message.getBody() instanceof MessageBuilder)) {
                Log.write("MPCPDeliverMessage.getMessage : fail to get SSMP message body !", 36028805608898560L);
                return null;
            }
            MessageBuilder body = (MessageBuilder) message.getBody();
            body.setEncoding(Charsets.convert(request.encoding));
            body.setProtocolId(request.protocolId);
            // Only flag bit 8 is carried over as option 0x40; all other option bits are 0.
            body.setEsmClass((request.flags & 8) == 0 ? (byte) 0 : (byte) 64);
            body.setContent(request.content);
            MessageSender extension = (MessageSender) body.getExtension(true);
            if (extension != null) {
                extension.setBoolean("MPCP", true);
                // The whole flags byte is stored, but getRequest restores only its upper four
                // bits.
                extension.setMode(request.flags);
            }
            return message;
        }
        Log.write("MPCPGateway(" + getName() + ").getMessage : " + "fail to get message from packet !", 36028798092705792L);
        return null;
    }

    @Override
    protected final boolean setResponse(Envelope message, Packet packet) {
        MpcpPacket mpcpPacket = (MpcpPacket) packet;
        // -2147483645 equals 0x80000003, which is 3 with the high bit set. The packet is read as a
        // SubmitResponse.
        if (mpcpPacket.commandId == -2147483645) {
            SubmitResponse submitResponse = (SubmitResponse) packet;
            AddressInfo response = message.getResponse();
            response.setTime(System.currentTimeMillis());
            response.setSequence(submitResponse.sequence);
            response.setMessageId(submitResponse.messageId);
            response.setStatus(submitResponse.status);
            response.setStatusText(MpcpStatus.describe(submitResponse.status));
            return true;
        }
        // -2147483644 equals 0x80000004. The packet is read as a DeliverResponse.
        if (mpcpPacket.commandId == -2147483644) {
            DeliverResponse deliverResponse = (DeliverResponse) packet;
            AddressInfo response = message.getResponse();
            response.setTime(System.currentTimeMillis());
            response.setSequence(deliverResponse.sequence);
            // This id is built from the clock and the sequence, not taken from the packet. The
            // same sequence in a different millisecond gives a different id.
            response.setMessageId(Hex.format(System.currentTimeMillis() << 32 | deliverResponse.sequence));
            response.setStatus(deliverResponse.status);
            response.setStatusText(MpcpStatus.describe(deliverResponse.status));
            return true;
        }
        Log.write("MPCPGateway(" + getName() + ").setResponse : " + "fail to set response of packet !", 36028798092705792L);
        return false;
    }

    @Override
    protected final Packet getResponse(Packet packet) {
        MpcpPacket request = (MpcpPacket) packet;
        Packet response;
        // Only commands 1, 2, 3, 4 and 8 are answered; any other command is logged and gets null.
        switch (request.commandId) {
            case 1:
                response = new ConnectResponse(request.sequence);
                break;
            case 2:
                response = new TerminateResponse(request.sequence);
                break;
            case 3:
                SubmitResponse submitResponse = new SubmitResponse(request.sequence);
                response = submitResponse;
                if (request.status == 0) {
                    submitResponse.status = isValid(request) ? 0 : (int) (byte) request.status;
                    // This echoes the id of the most recent submit converted by getMessage. That
                    // is this request's id only if getMessage ran for it just before.
                    submitResponse.messageId = Hex.format(lastMessageId);
                    break;
                }
                // A non-zero request status is returned unchanged.
                submitResponse.status = request.status;
                break;
            case 4:
                DeliverResponse deliverResponse = new DeliverResponse(request.sequence);
                response = deliverResponse;
                if (deliverResponse.status == 0) {
                    deliverResponse.status = isValid(request) ? 0 : (int) (byte) request.status;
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
        // The reply reuses the request's version and route.
        response.version = request.version;
        response.setAddress(request.getAddress());
        return response;
    }
}
