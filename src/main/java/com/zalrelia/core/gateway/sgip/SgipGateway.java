/*
 * Converts between gateway envelopes and SGIP packets for one named gateway, and reports which
 * session directions are in use. Outbound, getRequest picks a submit, report or deliver request
 * from the submit and deliver masks and the envelope's report flag, then fills it from the
 * envelope's addresses, fee data, link info and MessageBuilder body. Inbound, getMessage
 * dispatches on the packet's command id to build a fresh envelope, setResponse passes response
 * packets to ResponseCodec, and getResponse builds the reply to each incoming request. Ids made
 * for deliver and report requests join the current time in seconds with the messageSeq counter,
 * which is state shared by every call. Values that exist only for this protocol, such as the node
 * id, travel between the two sides as "SGIP" params on the message body.
 */
package com.zalrelia.core.gateway.sgip;

import com.zalrelia.Clock;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.PacketSession;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.sgip.session.SgipSession;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.message.codec.sgip.ResponseCodec;
import com.zalrelia.message.codec.sgip.SubmitCodec;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.sgip.BindResponse;
import com.zalrelia.packet.sgip.DeliverRequest;
import com.zalrelia.packet.sgip.DeliverResponse;
import com.zalrelia.packet.sgip.PacketTypes;
import com.zalrelia.packet.sgip.ReportRequest;
import com.zalrelia.packet.sgip.ReportResponse;
import com.zalrelia.packet.sgip.Response;
import com.zalrelia.packet.sgip.StatusResponse;
import com.zalrelia.packet.sgip.SubmitRequest;
import com.zalrelia.packet.sgip.SubmitResponse;
import com.zalrelia.packet.sgip.UnbindMessage;

import java.io.File;

public class SgipGateway extends BaseGateway {
    /**
     * Running counter for deliver and report ids; getRequest increments it before use. Only its
     * low 32 bits are kept, so after the int wraps to a negative value the id's low half still
     * reads as an unsigned number.
     */
    private int messageSeq;
    
    public SgipGateway(String name) {
        // The public constructor fixes the configuration group to "gateway.sgip"; subclasses can
        // pass another group.
        this("gateway.sgip", name);
    }
    
    protected SgipGateway(String group, String name) {
        super(group, name);
    }
    
    public final Authenticator createAuthentication(Config config) {
        return new Authenticator(config);
    }
    
    /**
     * Sets the reader flag when at least one active session has a type starting with
     * "session.server", and the writer flag when one starts with "session.client". Null and
     * inactive slots are skipped, and with no sessions both flags end up false.
     */
    protected final void updateSessionFlags() {
        boolean server = false;
        boolean client = false;
        
        for (int i = 0; i < this.getSessionCount(); i++) {
            AuthenticatedSession session = this.getSession(i);
            
            if (session != null && session.isActive()) {
                if (session.getType().startsWith("session.server")) {
                    server = true;
                }
                
                if (session.getType().startsWith("session.client")) {
                    client = true;
                }
            }
        }
        
        this.setSessionReader(server);
        this.setSessionWriter(client);
    }
    
    /**
     * Adds up getSentCount over sessions that are PacketSessions, active and not connected. A
     * transceiver adds half its count, rounded down by integer division: 5 adds 2. Other types
     * starting with "session.client" add their full count, and all remaining types add nothing.
     * Because the transceiver test comes first, a client transceiver also counts half.
     */
    public final int countPendingRetries() {
        int capacity, sessionCapacity;
        AuthenticatedSession candidate;
        PacketSession session;
        
        capacity = 0;
        
        for (int i = 0; i < this.getSessionCount(); i++) {
            candidate = this.getSession(i);
            
            if ((candidate instanceof PacketSession) &&
                candidate.isActive() &&
                candidate.isConnected() == false) {
                session = (PacketSession)candidate;
                
                sessionCapacity = session.getSentCount();
                
                // a transceiver serves both directions, so only half of it is counted
                if (session.getType().endsWith("transceiver")) {
                    if (sessionCapacity == -1) {
                        // A count of -1 from any counted session is returned at once, so the
                        // caller gets -1 rather than a partial sum.
                        return (sessionCapacity);
                    } else {
                        capacity += (sessionCapacity / 2);
                    }
                } else if (session.getType().startsWith("session.client")) {
                    if (sessionCapacity == -1) {
                        return (sessionCapacity);
                    } else {
                        capacity += sessionCapacity;
                    }
                }
            }
        }
        
        return (capacity);
    }
    
    /**
     * Only types ending in "transmitter" or "receiver" get an SgipSession here. Everything else,
     * transceivers included, is built by the base class. The session name follows the pattern
     * "<gateway name>.session[<hex of mode>]".
     */
    public final AuthenticatedSession createSession(int mode, String sessionType) {
        SgipSession session;
        String and, sessionName;
        
        and = getName().concat(".session");
        sessionName = and.concat("[")
            .concat(Hex.toHex(mode))
            .concat("]");
        
        if (sessionType.endsWith("transmitter") ||
            sessionType.endsWith("receiver")) {
            session = new SgipSession(sessionType, sessionName);
            
            // The mode is both the session id and the hex name of the session's home directory
            // under the gateway home. Two sessions created with the same mode would share that
            // directory.
            session.setId(mode);
            
            and = Hex.toHex(mode);
            
            session.setHome(new File(getHome(), and));
            
            return (session);
        } else {
            return (super.createSession(mode, sessionType));
        }
    }
    
    /**
     * Unlike updateSessionFlags, this looks at how many sessions exist for each known type, not
     * whether they are active. A type with one or more sessions turns on the reader flag for a
     * "session.server" prefix and the writer flag for a "session.client" prefix.
     */
    protected final void updateAssistantFlags() {
        boolean server = false;
        boolean client = false;
        
        for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
            if (countSessions(SessionTypes.sessionTypes[i]) > 0) {
                if (SessionTypes.sessionTypes[i].startsWith("session.server")) {
                    server = true;
                }
                
                if (SessionTypes.sessionTypes[i].startsWith("session.client")) {
                    client = true;
                }
            }
        }
        
        this.setAssistantReader(server);
        this.setAssistantWriter(client);
    }
    
    /**
     * Bit 1 is set when some type that has sessions matches SgipSession.matchesSessionType with
     * argument 3, and bit 2 when one matches with argument 4. The result therefore ranges from 0
     * to 3.
     */
    protected final int queryExportableMask() {
        int mask = 0;
        
        for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
            if (countSessions(SessionTypes.sessionTypes[i]) > 0) {
                mask |= SgipSession.matchesSessionType(SessionTypes.sessionTypes[i], 3) ? 1 : 0;
                mask |= SgipSession.matchesSessionType(SessionTypes.sessionTypes[i], 4) ? 2 : 0;
            }
        }
        
        return (mask);
    }
    
    /**
     * Copies an outgoing envelope into a SubmitRequest. It returns false only when the body is not
     * a MessageBuilder, and by then the address, times, numbers, fees and charge number are
     * already written into the request.
     */
    protected boolean decodeSubmit(Envelope envelope, SubmitRequest request) {
        AddressInfo packetInfo;
        Address address;
        ServiceInfo serviceInfo;
        LinkInfo linkInfo;
        
        MessageBuilder builder;
        MessageSender params;
        MessageSender sender;
        
        String status, validTime, text, validOption;
        long time;
        
        address = request.getAddress();
        // An existing address object on the request is reused; one is created only when none is
        // present.
        if (address == null) {
            address = new Address();
            
            request.setAddress(address);
        }
        
        address.setNode(envelope.getSourceNode());
        address.setService(envelope.getSourceService());
        
        time = envelope.getValidTime();
        
        // A valid time or at-time of zero or less leaves the request's field unset instead of
        // formatting a date.
        if (time > 0) {
            validTime = TimeUtil.formatDate(time);
            request.validTime = validTime;
        }
        
        time = envelope.getAtTime();
        
        if (time > 0) {
            validOption = TimeUtil.formatDate(time);
            request.atTime = validOption;
        }
        
        request.spNumber = envelope.getSourceNumber();
        
        request.destCount = (byte)envelope.getDestCount();
        
        // With zero destinations, destNumbers is not allocated and keeps whatever value it had.
        if (request.destCount > 0) {
            request.destNumbers = new String[request.destCount];
            
            for (int j = 0; j < request.destNumbers.length; j++) {
                request.destNumbers[j] = envelope.getDestinationAt(j);
            }
        }
        
        packetInfo = envelope.getAddressInfo();
        
        // The envelope's address info is tagged with this request's command, and the request takes
        // its header sequence from that same info, so a later response can be matched back to the
        // envelope.
        packetInfo.setCommand(PacketTypes.commandOf(request.commandId));
        request.headerSeq = packetInfo.getSeq();
        
        serviceInfo = envelope.getServiceInfo();
        request.serviceType = serviceInfo.getServiceType();
        request.corpId = serviceInfo.getServiceCode();
        
        // The fee type name is compared ignoring case: BILLING gives 0, FREE_OF_CHARGE 1,
        // EVERY_PIECE 2 and MONTHLY_PAYMENT 3. Null, empty and unknown names all fall back to 1.
        status = serviceInfo.getFeeType();
        
        if (status != null && status.length() > 0) {
            if (status.equalsIgnoreCase("BILLING")) {
                request.feeType = 0;
            } else if (status.equalsIgnoreCase("FREE_OF_CHARGE")) {
                request.feeType = 1;
            } else if (status.equalsIgnoreCase("EVERY_PIECE")) {
                request.feeType = 2;
            } else if (status.equalsIgnoreCase("MONTHLY_PAYMENT")) {
                request.feeType = 3;
            } else {
                request.feeType = 1;
            }
        } else {
            request.feeType = 1;
        }
        
        request.feeValue = Integer.toString(serviceInfo.getFeeValue());
        
        linkInfo = envelope.getLinkInfo();
        
        // The link type picks the charged number, with case-sensitive matching. DESTINATION_PEERS
        // uses the destination, SOURCE_PEER the source number, OTHERS the link's own value, and
        // SERVICE_PROVIDER a fixed zero-filled number. Any other type, null or empty, uses the
        // destination.
        validOption = linkInfo.getType();
        
        if (request.feeType == 4) {
            request.chargeNumber = "000000000000000000000";
        } else if (validOption != null && validOption.length() > 0) {
            if (validOption.equals("DESTINATION_PEERS")) {
                request.chargeNumber = envelope.getDestination();
            } else if (validOption.equals("SOURCE_PEER")) {
                request.chargeNumber = envelope.getSourceNumber();
            } else if (validOption.equals("OTHERS")) {
                request.chargeNumber = linkInfo.getValue();
            } else if (validOption.equals("SERVICE_PROVIDER")) {
                request.chargeNumber = "000000000000000000000";
            } else {
                request.chargeNumber = envelope.getDestination();
            }
        } else {
            request.chargeNumber = envelope.getDestination();
        }
        
        // The fee user type defaults to 2, becomes 1 for a PREPAID fee user type (case ignored),
        // and a special link overrides both with 3.
        request.feeUserType = 2;
        
        if ("PREPAID".equalsIgnoreCase(serviceInfo.getFeeUserType())) {
            request.feeUserType = 1;
        }
        
        if (linkInfo.isSpecial()) {
            request.feeUserType = 3;
        }
        
        text = envelope.getHeader().getText();
        
        // The header text is trimmed before use. Text that is only whitespace leaves request.text
        // unset.
        if (text != null &&
            text.length() > 0) {
            status = text.trim();
            
            if (status.length() > 0) {
                request.text = status;
            }
        }
        
        if (envelope.getBody() instanceof MessageBuilder == false) {
            Logger.log("SGIPSubmitRequest.getRequest : fail to get SSMP message body !", 36028805608898560L);
            
            return (false);
        } else {
            builder = (MessageBuilder)envelope.getBody();
            
            request.dataCoding = builder.getCharset();
            request.smsType = builder.getSmsType();
            // Only bit 0x40 of the ESM class reaches the request. An ESM class of 0x43 gives
            // esmFlag 1, and 0x03 gives 0.
            request.esmFlag = (builder.getEsmClass() & 0x40) != 0 ? (byte)1 : (byte)0;
            
            request.messageContent = builder.getBody();
            
            request.messageLength = request.messageContent != null ? request.messageContent.length : 0;
            
            params = builder.getParams(false);
            
            sender = (MessageSender)params;
            
            // The protocol fields are read only when the params hold the "SGIP" group. Otherwise
            // they stay as the request had them. Defaults apply to keys that are missing: agent
            // flag 1, given value "0" and MO-related flag 2.
            if (sender != null && sender.hasParam("SGIP", false)) {
                request.agentFlag = sender.getByte("SGIP.agent_flag", (byte)1);
                request.givenValue = Integer.toString(sender.getInt("SGIP.given_value", 0));
                request.moRelated = sender.getByte("SGIP.mo_related_to_mt_flag", (byte)2);
            }
            
            // This runs after the params are read, so a special link always yields an MO-related
            // flag of 3, even if the params set another value.
            if (request.feeUserType == 3) {
                request.moRelated = 3;
            }
            
            if (sender != null) {
                // The "SGIP" group is removed once its values are in the request.
                sender.removeParam("SGIP");
            }
            
            return (true);
        }
    }
    
    /**
     * With the submit mask set, non-report envelopes become SubmitRequests. Otherwise, if the
     * deliver mask is set, reports become ReportRequests and other envelopes become
     * DeliverRequests. Any other case is logged and gives null, including a report when only the
     * submit mask is set. The envelope's request flag records which direction was chosen.
     */
    protected final Packet getRequest(Envelope envelope) {
        long time, seq;
        Packet packet;
        
        if (this.isSubmitMaskSet() && envelope.isReport() == false) {
            envelope.setRequest(true);
            
            packet = new SubmitRequest();
            
            if (decodeSubmit(envelope, (SubmitRequest)packet)) {
                return (packet);
            } else {
                return (null);
            }
        } else if (isDeliverMaskSet()) {
            envelope.setRequest(false);
            
            // Both deliver and report ids are built here. With a time of 1000 seconds and
            // messageSeq rising to 7, seq is (1000 << 32) | 7.
            time = Clock.toSeconds(System.currentTimeMillis());
            
            // time in the high 32 bits, running counter in the low 32 bits
            seq = ++this.messageSeq & 0xFFFFFFFFL;
            seq = seq | (time << 32);
            
            if (envelope.isReport()) {
                ReportStatus status;
                LinkInfo link;
                Address address;
                AddressInfo info;
                
                MessageBuilder body;
                MessageSender sender;
                
                String statusCode, messageText, text;
                
                // The report's own message id is the hex form of the new seq, stored on the
                // envelope.
                envelope.setReportMessageId(Hex.toHex(seq));
                
                packet = new ReportRequest();
                
                address = ((ReportRequest)packet).getAddress();
                if (address == null) {
                    address = new Address();
                    
                    ((ReportRequest)packet).setAddress(address);
                }
                
                address.setNode(envelope.getSourceNode());
                address.setService(envelope.getSourceService());
                
                ((ReportRequest)packet).userNumber = envelope.getSourceNumber();
                ((ReportRequest)packet).altNumber = envelope.getDestination();
                
                info = envelope.getAddressInfo();
                info.setCommand(PacketTypes.commandOf(((ReportRequest)packet).commandId));
                
                ((ReportRequest)packet).headerSeq = info.getSeq();
                
                // The id of the message being reported comes from the address info when the
                // envelope has an alternate address, and from the envelope otherwise. It is read
                // as hex and split into two 32-bit halves: 0x0000000500000009 gives submitSeqHigh
                // 5 and submitSeqLow 9.
                if (envelope.hasAltAddr()) {
                    time = Hex.parseLong(info.getMessageId());
                } else {
                    time = Hex.parseLong(envelope.getMessageId());
                }
                
                ((ReportRequest)packet).submitSeqHigh = (int)(time >> 32);
                ((ReportRequest)packet).submitSeqLow = (int)time;
                
                status = envelope.getReportStatus();
                
                ((ReportRequest)packet).state = 2;
                
                statusCode = status.getStatus();
                
                if (statusCode != null && statusCode.length() > 0) {
                    if (statusCode.equals("DELIVRD")) {
                        ((ReportRequest)packet).state = 0;
                    } else if (statusCode.equals("ACCEPTD")) {
                        ((ReportRequest)packet).state = 1;
                    }
                }
                
                if (((ReportRequest)packet).state != 0) {
                    // For a status of the form "ERR" plus hex digits, the digits after "ERR" are
                    // parsed as the error code. This mirrors setReport, which writes "ERR"
                    // followed by the upper-case hex of the code.
                    if (statusCode != null && statusCode.startsWith("ERR")) {
                        ((ReportRequest)packet).errorCode = (byte)Hex.parseHex(statusCode.substring(3));
                    }
                }
                
                link = envelope.getLinkInfo();
                
                messageText = envelope.getHeader().getText();
                
                if (messageText != null &&
                    messageText.length() > 0) {
                    text = messageText.trim();
                    
                    if (text.length() > 0) {
                        ((ReportRequest)packet).text = text;
                    }
                }
                
                body = envelope.getBody();
                
                // A report with no body gets no node id. When the "SGIP" group is present, its
                // node_id (default 0) is copied into the report, and the group is then removed.
                if (body != null) {
                    sender = (MessageSender)body.getParams(false);
                    
                    if (sender != null &&
                        sender.hasParam("SGIP", false)) {
                        ((ReportRequest)packet).submitNodeId = sender.getInt("SGIP.node_id", 0);
                    }
                    
                    if (sender != null) {
                        sender.removeParam("SGIP");
                    }
                }
                
                return (packet);
            }
            
            // Before the deliver is built, the envelope takes the new id as its header message id
            // and a fresh sequence from nextSequence. Both stay on the envelope even if the body
            // check below fails.
            envelope.getHeader().setMessageId(Hex.toHex(seq));
            
            envelope.getAddressInfo().setSequence(nextSequence());
            
            DeliverRequest deliver;
            Address address;
            AddressInfo info;
            LinkInfo link;
            
            MessageBuilder builder;
            MessageSender sender;
            
            String messageText, text;
            
            deliver = new DeliverRequest();
            
            address = deliver.getAddress();
            if (address == null) {
                address = new Address();
                
                deliver.setAddress(address);
            }
            
            address.setNode(envelope.getSourceNode());
            address.setService(envelope.getSourceService());
            
            deliver.userNumber = envelope.getSourceNumber();
            deliver.altNumber = envelope.getDestination();
            
            info = envelope.getAddressInfo();
            info.setCommand(PacketTypes.commandOf(deliver.commandId));
            
            deliver.headerSeq = info.getSeq();
            
            // Like decodeSubmit, a deliver needs a MessageBuilder body for its coding, type, ESM
            // flag and content.
            if (envelope.getBody() instanceof MessageBuilder == false) {
                Logger.log("SGIPDeliverRequest.getRequest : fail to get SSMP message body !", 36028805608898560L);
                
                return (null);
            }
            
            builder = (MessageBuilder)envelope.getBody();
            
            deliver.dataCoding = builder.getCharset();
            deliver.smsType = builder.getSmsType();
            deliver.esmFlag = (builder.getEsmClass() & 0x40) != 0 ? (byte)1 : (byte)0;
            
            deliver.messageContent = builder.getBody();
            
            deliver.messageLength = deliver.messageContent != null ? deliver.messageContent.length : 0;
            
            link = envelope.getLinkInfo();
            
            messageText = envelope.getHeader().getText();
            
            if (messageText != null &&
                messageText.length() > 0) {
                text = messageText.trim();
                
                if (text.length() > 0) {
                    deliver.text = text;
                }
            }
            
            sender = (MessageSender)builder.getParams(false);
            
            // On the deliver path no "SGIP" values are copied. The group is only removed from the
            // params.
            if (sender != null) {
                sender.hasParam("SGIP", false);
                
                sender.removeParam("SGIP");
            }
            
            return (deliver);
        } else {
            Logger.log("SGIPGateway(" + getName() + ").getRequest : message is not exportable !", 36028798092705792L);
            
            return (null);
        }
    }
    
    /**
     * Fills an inbound envelope from a DeliverRequest. It returns false only when the body is not
     * a MessageBuilder, after the addresses and header fields are already set.
     */
    protected boolean encodeDeliver(Envelope envelope, DeliverRequest request) {
        Envelope message;
        LinkInfo link;
        
        MessageBuilder builder;
        MessageSender params;
        MessageSender sender;
        
        String messageText, text;
        PacketHeader header;
        long seq;
        
        envelope.setNodeName(this.getName());
        
        message = envelope;
        
        message.setSourceAddress(request.userNumber);
        
        if (message.getDestCount() > 0) {
            // Existing destinations are cleared, so the request's altNumber becomes the only
            // destination.
            message.resetDest();
        }
        
        message.setDestination(request.altNumber);
        
        header = message.getHeader();
        
        // The header sequence is set from request.sequence and later replaced by
        // request.headerSeq, once the id has been built.
        header.setSequence(request.sequence);
        header.setTime(System.currentTimeMillis());
        header.setCommandType(PacketTypes.commandOf(request.commandId));
        
        seq = 0;
        // seqHigh fills the upper 32 bits and sequence the lower 32. The mask keeps a negative
        // sequence from sign-extending into the upper half, so seqHigh 2 with sequence -1 gives
        // 0x00000002FFFFFFFF.
        seq = seq | ((long)request.seqHigh << 32 & ~0xFFFFFFFFL);
        seq = seq | (request.sequence & (long)0xFFFFFFFFL);
        
        header.setId(Hex.toHex(seq));
        
        header.setSequence(request.headerSeq);
        
        if (message.getBody() instanceof MessageBuilder == false) {
            Logger.log("SGIPDeliverMessage.getMessage : fail to get SSMP message body !", 36028805608898560L);
            
            return (false);
        } else {
            builder = (MessageBuilder)message.getBody();
            
            builder.setCharset(request.dataCoding);
            builder.setSmsType(request.smsType);
            // This reverses the outbound mapping: any non-zero esmFlag becomes ESM class 64 (bit
            // 0x40), and 0 stays 0.
            builder.setEsmClass(request.esmFlag == 0 ? (byte)0 : (byte)64);
            builder.setContent(request.messageContent);
            
            link = message.getLinkInfo();
            
            messageText = request.text;
            
            if (messageText != null &&
                messageText.length() > 0) {
                text = messageText.trim();
                
                if (text.length() > 0) {
                    header.setText(text);
                }
            }
            
            params = builder.getParams(true);
            
            sender = (MessageSender)params;
            
            // The request's node id is stored under "SGIP.node_id" with the "SGIP" group marked.
            // This is the key getRequest reads when it builds a report.
            if (sender != null) {
                sender.putParam("SGIP", true);
                sender.put("SGIP.node_id", request.nodeId);
            }
            
            return (true);
        }
    }
    
    /**
     * Dispatches on command id 3 (submit), 4 (deliver) or 5 (report). Each branch makes a new
     * envelope with an empty MessageBuilder body and records the packet's code as the address-info
     * result before decoding. The packet is cast both to Response and to the matching request
     * type. Any other id is logged and gives null.
     */
    protected final Envelope getMessage(Packet packet) {
        Response response;
        Envelope envelope;
        MessageBuilder builder;
        
        response = (Response)packet;
        
        if (response.commandId == 3) {
            envelope = new Envelope();
            
            builder = new MessageBuilder();
            
            envelope.setBody(builder);
            
            envelope.getAddressInfo().setResult(response.code);
            
            // Only the submit branch sets the node name here; encodeDeliver and setReport set it
            // themselves.
            envelope.setNodeName(this.getName());
            
            if (SubmitCodec.decode(envelope, (SubmitRequest)packet)) {
                return (envelope);
            } else {
                return (null);
            }
        } else if (response.commandId == 4) {
            envelope = new Envelope();
            
            builder = new MessageBuilder();
            
            envelope.setBody(builder);
            
            envelope.getAddressInfo().setResult(response.code);
            
            if (this.encodeDeliver(envelope, (DeliverRequest)packet)) {
                return (envelope);
            } else {
                return (null);
            }
        } else if (response.commandId == 5) {
            envelope = new Envelope();
            
            builder = new MessageBuilder();
            
            envelope.setBody(builder);
            
            envelope.getAddressInfo().setResult(response.code);
            
            if (this.setReport(envelope, (ReportRequest)packet)) {
                return (envelope);
            } else {
                return (null);
            }
        } else {
            Logger.log("SGIPGateway(" + getName() + ").getMessage : fail to get message from packet !", 36028798092705792L);
            
            return (null);
        }
    }
    
    /**
     * Each of the three response command ids matched below goes to the ResponseCodec overload for
     * its response type, and that codec's result is returned. Any other id is logged and gives
     * false.
     */
    protected final boolean setResponse(Envelope envelope, Packet packet) {
        Response response;
        
        response = (Response)packet;
        
        if (response.commandId == -2147483645) {
            return (ResponseCodec.decode(envelope, (SubmitResponse)packet));
        } else if (response.commandId == -2147483644) {
            return (ResponseCodec.decode(envelope, (DeliverResponse)packet));
        } else if (response.commandId == -2147483643) {
            return (ResponseCodec.decode(envelope, (ReportResponse)packet));
        } else {
            Logger.log("SGIPGateway(" + getName() + ").setResponse : fail to set response of packet !", 36028798092705792L);
            
            return (false);
        }
    }
    
    /**
     * The inbound counterpart of the report branch in getRequest. The header id is rebuilt from
     * seqHigh and sequence, and the reported message's id from submitSeqHigh and submitSeqLow,
     * each split into 32-bit halves the same way as in encodeDeliver. It always returns true.
     */
    private boolean setReport(Envelope envelope, ReportRequest request) {
        PacketHeader header;
        AddressInfo info;
        ReportStatus status;
        LinkInfo linkInfo;
        MessageBuilder messageBody;
        MessageSender params;
        
        String statusCode, messageText, text, receiveTime;
        long time, seq;
        
        envelope.setNodeName(this.getName());
        
        envelope.setReport(true);
        
        envelope.setSourceAddress(request.userNumber);
        
        if (envelope.getDestCount() > 0) {
            envelope.resetDest();
        }
        
        envelope.setDestination(request.altNumber);
        
        header = envelope.getHeader();
        
        header.setSequence(request.sequence);
        header.setTime(System.currentTimeMillis());
        header.setCommandType(PacketTypes.commandOf(request.commandId));
        
        header.setSequence(request.headerSeq);
        
        seq = 0;
        seq = seq | ((long)request.seqHigh << 32 & ~0xFFFFFFFFL);
        seq = seq | (request.sequence & (long)0xFFFFFFFFL);
        
        header.setId(Hex.toHex(seq));
        
        info = envelope.getAddressInfo();
        
        time = 0;
        time = time | ((long)request.submitSeqHigh << 32 & ~0xFFFFFFFFL);
        time = time | (request.submitSeqLow & (long)0xFFFFFFFFL);
        
        info.setMessageId(Hex.toHex(time));
        
        status = envelope.getReportStatus();
        
        status.setSequenceId(request.sequence);
        status.setDoneTime(System.currentTimeMillis());
        status.setMessageId(Hex.toHex(seq));
        
        // Despite its name, receiveTime holds the hex text of the error code, which the
        // byte-to-short cast sign-extends.
        receiveTime = Hex.toHex((short)request.errorCode);
        
        // A non-zero error code takes priority and gives "ERR" plus upper-case hex. Otherwise
        // state 0, 1 and 2 give DELIVRD, ACCEPTD and REJECTD, and any other state gives UNKNOWN.
        // Because getRequest maps every status except DELIVRD and ACCEPTD to state 2, REJECTD goes
        // back out as state 2.
        if (request.errorCode != 0) {
            statusCode = "ERR".concat(receiveTime.toUpperCase());
        } else {
            if (request.state == 0) {
                statusCode = "DELIVRD";
            } else if (request.state == 1) {
                statusCode = "ACCEPTD";
            } else if (request.state == 2) {
                statusCode = "REJECTD";
            } else {
                statusCode = "UNKNOWN";
            }
        }
        
        status.setStatus(statusCode);
        
        linkInfo = envelope.getLinkInfo();
        
        messageText = request.text;
        
        if (messageText != null &&
            messageText.length() > 0) {
            text = messageText.trim();
            
            if (text.length() > 0) {
                header.setText(text);
            }
        }
        
        messageBody = envelope.getBody();
        
        if (messageBody != null) {
            params = (MessageSender)messageBody.getParams(true);
            
            if (params != null) {
                params.putParam("SGIP", true);
                params.put("SGIP.node_id", request.nodeId);
                
                // The error code is kept as a param only when it is non-zero. The node id is
                // always stored.
                if (request.errorCode != 0) {
                    params.put("SGIP.error_code", request.errorCode);
                }
            }
        }
        
        return (true);
    }
    
    /**
     * Builds the reply to an incoming request, reusing the request's sequence number. For submit,
     * deliver and report, a request code of 0 calls handleRequest, and the status is 0 on success
     * or -1 on failure. A non-zero code is copied into the status, cut to a byte, and
     * handleRequest is not called. Unknown commands are logged and give null.
     */
    public final Packet getResponse(Packet packet) {
        Response response;
        
        response = (Response)packet;
        
        switch (response.commandId) {
            case 1:
                packet = new BindResponse(response.sequence);
                break;
            case 2:
                packet = new UnbindMessage(response.sequence);
                break;
            case 3:
                packet = new SubmitResponse(response.sequence);
                
                if (response.code == 0) {
                    ((StatusResponse)packet).status = handleRequest(response) ? (byte)0 : (byte)-1;
                } else {
                    ((StatusResponse)packet).status = (byte)response.code;
                }
                
                break;
            case 4:
                packet = new DeliverResponse(response.sequence);
                
                if (response.code == 0) {
                    ((StatusResponse)packet).status = handleRequest(response) ? (byte)0 : (byte)-1;
                } else {
                    ((StatusResponse)packet).status = (byte)response.code;
                }
                
                break;
            case 5:
                packet = new ReportResponse(response.sequence);
                
                if (response.code == 0) {
                    ((StatusResponse)packet).status = handleRequest(response) ? (byte)0 : (byte)-1;
                } else {
                    ((StatusResponse)packet).status = (byte)response.code;
                }
                
                break;
            default:
                Logger.log("SGIPGateway(" + getName() + ").getResponse : invalid request !", 36028798092705792L);
                
                return (null);
        }
        
        ((Response)packet).nodeId = response.nodeId;
        ((Response)packet).seqHigh = response.seqHigh;
        
        // Along with the nodeId and seqHigh copied above and the sequence passed to each
        // constructor, the request's address gives the reply the same identifiers as the request.
        packet.setAddress(response.getAddress());
        
        return (packet);
    }
}
