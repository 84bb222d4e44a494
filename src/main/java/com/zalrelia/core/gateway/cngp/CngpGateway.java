/*
 * Converts between the gateway's Envelope messages and CNGP packets. getRequest builds an outgoing
 * CngpSubmit or CngpDeliver from an Envelope, and getMessage turns an incoming submit or deliver
 * packet into an Envelope. setResponse copies a peer's response onto the sent message's address
 * info, and getResponse builds the reply to each incoming request. Message ids come from a
 * SequenceId counter named by the gateway id; the id drawn for an incoming submit waits in
 * keyBytes until getResponse puts it in the submit response. Report fields specific to CNGP pass
 * between the two directions through a "CNGP" flag in the message body's sender properties.
 */
package com.zalrelia.core.gateway.cngp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.config.Config;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.smgp.SmgpAuthenticator;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.core.session.cngp.CNGPSession;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.core.gateway.cngp.CngpDecoder;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.cngp.message.CngpActiveTestResponse;
import com.zalrelia.cngp.CngpCommandType;
import com.zalrelia.cngp.message.CngpDeliver;
import com.zalrelia.cngp.message.CngpDeliverResponse;
import com.zalrelia.cngp.message.CngpExitResponse;
import com.zalrelia.cngp.message.CngpLoginResponse;
import com.zalrelia.cngp.message.CngpPacket;
import com.zalrelia.cngp.CngpStatus;
import com.zalrelia.cngp.message.CngpSubmit;
import com.zalrelia.cngp.message.CngpSubmitResponse;
import com.zalrelia.cngp.message.SequenceId;

import java.io.File;

/** <p>CNGP gateway action class.
 *
 */
public final class CngpGateway extends BaseGateway {

    /**
     * Counter for new message ids as bytes; the deliver branch of getRequest and the submit branch
     * of getMessage each draw the next one from it.
     */
    private SequenceId sessionIds;
    /**
     * Id bytes drawn by getMessage for the latest incoming submit; getResponse puts whatever is
     * held here into the submit response, so the peer receives the id from the most recent such
     * call.
     */
    private byte[ ] keyBytes;

    /**
     * Public entry point that uses the "gateway.cngp" prefix.
     */
    public CngpGateway(String id) {
        this("gateway.cngp", id);

        sessionIds = new SequenceId(id);
    }

    private CngpGateway(String prefix, String id) {
        super(prefix, id);

        sessionIds = new SequenceId(id);
    }

    /**
     * Drops the counter and the held id after the base class is finalized.
     */
    public final void finalize() {
        super.finalize();

        sessionIds = null; keyBytes = null;
    }

    /**
     * Logins on this gateway are checked by an SmgpAuthenticator built from the handler's
     * configuration.
     */
    public final Authenticator createAuthentication(Config handlerConfig) {
        return new SmgpAuthenticator(handlerConfig);
    }

    /**
     * Peers that SessionRoles accepts get a CNGPSession, with the role as its id and a working
     * directory named by the role in hex under the gateway home; other peers get the base class
     * session. The session id is the gateway name followed by ".session[" and the hex role.
     */
    public final AuthenticatedSession createSession(int role, String peer) {

        String sessionId = getName() + ".session[" + Hex.fromInt(role) + "]";

        if (SessionRoles.hasRole(peer)) {
            CNGPSession channel = new CNGPSession(peer, sessionId);
            channel.setId(role); channel.setDirectory(new File(this.getHome(), Hex.fromInt(role)));

            return channel;

        } else return super.createSession(role, peer);
    }

    /**
     * Reports which packet kinds the open sessions can carry. For every known session type with at
     * least one session, bit 0 is set when that type handles command 2 and bit 1 when it handles
     * command 3. Sessions only of a type that handles 3 give 0x02; types without sessions add
     * nothing, so with no sessions the result is 0.
     */
    protected final int queryExportableMask() {

        int flag = 0;

        for(int i = 0; i < SessionTypes.sessionTypes.length; i++) {

            String role = SessionTypes.sessionTypes[i];
            if (countSessions(role) > 0) {

                // bit 0: submit (2), bit 1: deliver (3)
                flag |= (CNGPSession.isPacketTypeFor(role, 2) ? 0x01 : 0x00);
                flag |= (CNGPSession.isPacketTypeFor(role, 3) ? 0x02 : 0x00);
            }
        }

        return flag;
    }

    /**
     * A non-report message becomes a CngpSubmit when the submit mask is set. Otherwise, reports
     * included, it becomes a CngpDeliver when the deliver mask is set; with neither, the message
     * is logged and null returned. Both branches also return null when the body is not a
     * MessageBuilder, after the message has already been marked and, for delivers, given its ids.
     */
    protected final Packet getRequest(Envelope message) {

        Packet packet;

        if (isSubmitMaskSet() && !message.isReport()) {

            // Marked before any field is filled, so the mark stays even if the body check below
            // fails.
            message.setSubmit(true);

            packet = new CngpSubmit();

            String src = message.getOrigin();
            String dest = message.getDestination();

            // The packet may have no address object; one is made and attached so origin and
            // destination have somewhere to go.
            Address address = ((CngpSubmit) packet).getAddress();
            if (address == null) {
                address = new Address(); 
                ((CngpSubmit) packet).setAddress(address);
            }
            address.setOrigin(src); address.setDestination(dest);

            long millis = 0;

            // Validity and scheduled times are converted only when positive; zero or a negative
            // value leaves the packet's own default.
            if ((millis = message.getValidTime()) > 0) { ((CngpSubmit) packet).validTime = TimeUtil.toValidity(millis); }
            if ((millis = message.getAtTime()) > 0) { ((CngpSubmit) packet).atTime = TimeUtil.toValidity(millis); }

            ((CngpSubmit) packet).srcTermId = message.getSourceTerminal();

            ((CngpSubmit) packet).destTermIdCount = (byte) message.getRecipientCount();
            // The recipient count is cut to a byte, so counts above 127 turn negative (200 becomes
            // -56) and no recipient list is built. Counts from 1 to 127 copy each destination in
            // order.
            if (((CngpSubmit) packet).destTermIdCount > 0) {

                ((CngpSubmit) packet).destTermIds = new String[((CngpSubmit) packet).destTermIdCount];
                for (int i = 0; i < ((CngpSubmit) packet).destTermIdCount; i++) { ((CngpSubmit) packet).destTermIds[i] = message.getDestinationAt(i); }
            }

            // The address info is given the message type of command 2, and its tag is copied into
            // the packet.
            AddressInfo addressInfo = message.getAddressInfo();
            addressInfo.setMessageType(CngpCommandType.toMessageType(2));
            ((CngpSubmit) packet).tag = addressInfo.getTag();

            ServiceInfo serviceInfo = message.getServiceInfo();
            ((CngpSubmit) packet).serviceId = serviceInfo.getServiceId();
            ((CngpSubmit) packet).spId = serviceInfo.getServiceCode();

            // Fee type code from the service's fee type, compared ignoring case. BILLING gives 05,
            // EVERY_PIECE 01, MONTHLY_PAYMENT 02 and UPPER_LIMITED 03; FREE_OF_CHARGE,
            // CHARGE_BY_ITSELF, any other text, null or empty give 00. The text stays in subType
            // for choosing the sub type further down.
            String feeType = "00"; String subType = serviceInfo.getFeeType();
            if ((subType = serviceInfo.getFeeType()) != null && subType.length() > 0) {

                if (subType.equalsIgnoreCase("BILLING")) {
                    feeType = "05";

                } else if (subType.equalsIgnoreCase("FREE_OF_CHARGE")) {
                    feeType = "00";

                } else if (subType.equalsIgnoreCase("EVERY_PIECE")) {
                    feeType = "01";

                } else if (subType.equalsIgnoreCase("MONTHLY_PAYMENT")) {
                    feeType = "02";

                } else if (subType.equalsIgnoreCase("UPPER_LIMITED")) {
                    feeType = "03";

                } else if (subType.equalsIgnoreCase("CHARGE_BY_ITSELF")) {
                    feeType = "00";

                } else {
                    feeType = "00";
                }

            } else {
                feeType = "00";
            }

            ((CngpSubmit) packet).feeType = feeType;
            ((CngpSubmit) packet).feeCode = Integer.toString(serviceInfo.getFeeCode());

            int feeUserType = 0;

            LinkInfo linkInfo = message.getLinkInfo();
            // A special link replaces whatever fee type was chosen above with 04.
            if (linkInfo.isSpecial()) ((CngpSubmit) packet).feeType = "04";

            // The payer code comes from the link's fee user type, ignoring case: SOURCE_PEER gives
            // 1, SERVICE_PROVIDER 2 and OTHERS 3. DESTINATION_PEERS, unknown text, null or empty
            // give 0.
            String linkType = linkInfo.getFeeUserType();
            if (linkType != null && linkType.length() > 0 && !linkType.equalsIgnoreCase("DESTINATION_PEERS")) {

                if (linkType.equalsIgnoreCase("SOURCE_PEER")) {
                    feeUserType = 1;

                } else if (linkType.equalsIgnoreCase("SERVICE_PROVIDER")) {
                    feeUserType = 2;

                } else if (linkType.equalsIgnoreCase("OTHERS")) {
                    feeUserType = 3;

                } else {
                    feeUserType = 0;
                }

            } else {
                feeUserType = 0;
            }

            ((CngpSubmit) packet).feeUserType = (byte) feeUserType;
            ((CngpSubmit) packet).chargeTermId = linkInfo.getValue();

            ((CngpSubmit) packet).needReport = (byte) (message.isReportRequired() ? 0x01 : 0x00);

            int result = 0;

            // Without a MessageBuilder body there is no content, so the submit is dropped and null
            // is returned.
            if (!(message.getBody() instanceof MessageBuilder)) {
                Logger.log("CNGPSubmitRequest.getRequest : fail to get SSMP message body !", 36028805608898560L);

                result = 0;
            } else {
                MessageBuilder messageBody = (MessageBuilder)(message.getBody());

                ((CngpSubmit) packet).msgFmt = messageBody.getCharset();
                ((CngpSubmit) packet).msgContent = messageBody.getContent();
                ((CngpSubmit) packet).msgLength = (((CngpSubmit) packet).msgContent != null ? ((CngpSubmit) packet).msgContent.length : 0);

                // The sub type is set only when fee type text exists, and here the match is exact
                // and case-sensitive. EVERY_PIECE gives 2, MONTHLY_PAYMENT 3 and anything else 1,
                // so "every_piece" yields fee type 01 but sub type 1.
                if (subType != null && subType.length() > 0) {
                    if (subType.equals("EVERY_PIECE")) {
                        ((CngpSubmit) packet).subType = 2;

                    } else if (subType.equals("MONTHLY_PAYMENT")) {
                        ((CngpSubmit) packet).subType = 3;

                    } else {
                        ((CngpSubmit) packet).subType = 1;
                    }
                }

                MessageSender messageSender = null;
                // A value under "CNGP.sub_type" replaces the sub type above only when the sender
                // properties carry the "CNGP" flag and the stored value is nonzero.
                if ((messageSender = (MessageSender) messageBody.getProperties(false)) != null &&
                        messageSender.getBoolean("CNGP", false)) { 

                    if (messageSender.getByte("CNGP.sub_type", (byte) 0) != 0) {
                        ((CngpSubmit) packet).subType = messageSender.getByte("CNGP.sub_type", (byte) 0);
                    }
                }

                // The CNGP flag is removed after reading, whether or not it was set.
                if (messageSender != null) messageSender.remove("CNGP");
                result = 1;
            }

            return (result != 0 ? packet : null);
        }

        if (isDeliverMaskSet()) {

            // Each deliver draws a fresh id from the counter, written in hex. A report stores it
            // as its report message id; a normal message stores it as its own id, together with
            // the gateway's report-needed setting.
            String key = Hex.fromBytes(sessionIds.toBytes());

            if (message.isReport()) {
                message.setReportMessageId(key);

            } else {
                message.setMessageId(key);
                message.setNeedReport(isDeliverNeededReport());
            }

            message.setSubmit(false);

            packet = new CngpDeliver();

            String src = message.getOrigin();
            String dest = message.getDestination();

            Address address = ((CngpDeliver) packet).getAddress();
            if (address == null) {
                address = new Address(); 
                ((CngpDeliver) packet).setAddress(address);
            }
            address.setOrigin(src); address.setDestination(dest);

            AddressInfo addressInfo = message.getAddressInfo();
            // The message type follows the deliver packet's own commandId rather than a fixed
            // value.
            addressInfo.setMessageType(CngpCommandType.toMessageType(((CngpDeliver) packet).commandId));
            ((CngpDeliver) packet).tag = addressInfo.getTag();

            PacketHeader pktHeader = message.getHeader();

            long packetTime;
            // The receive time is the header's time when positive, otherwise the current time.
            if ((packetTime = pktHeader.getTime()) > 0) {

                ((CngpDeliver) packet).receiveTime = TimeUtil.toTimestamp(packetTime);
            } else ((CngpDeliver) packet).receiveTime = TimeUtil.toTimestamp(System.currentTimeMillis());


            if (message.isReport()) {

                ((CngpDeliver) packet).isReport = 1;

                ((CngpDeliver) packet).msgId = Hex.toBytes(message.getReportMessageId());
                ((CngpDeliver) packet).msgLength = 60; // placeholder, replaced by the content length below

                ((CngpDeliver) packet).msgFmt = 0;

                // The reported id comes from the submit's address info when the message uses the
                // submit message id, and from its own message id otherwise.
                if (message.hasAltAddr()) {
                    ((CngpDeliver) packet).reportMsgId = Hex.toBytes(addressInfo.getMessageId());

                } else ((CngpDeliver) packet).reportMsgId = Hex.toBytes(message.getMessageId());

                // Stat and done time come from the report status, and the submit date from the
                // address info time. The terminals that follow are swapped, source terminal into
                // destTermId, and getMessage undoes this for incoming reports.
                ReportStatus reportStatus = message.getReportStatus();
                ((CngpDeliver) packet).stat = reportStatus.getStat();

                ((CngpDeliver) packet).doneDate = TimeUtil.toTimestamp(reportStatus.getDoneTime());
                ((CngpDeliver) packet).submitDate = TimeUtil.toTimestamp(addressInfo.getTime());

                ((CngpDeliver) packet).destTermId = message.getSourceTerminal();
                ((CngpDeliver) packet).srcTermId = message.getDestinationTerminal();

            } else {
                ((CngpDeliver) packet).msgId = Hex.toBytes(message.getMessageId());

                ((CngpDeliver) packet).srcTermId = message.getSourceTerminal();
                ((CngpDeliver) packet).destTermId = message.getDestinationTerminal();
            }

            int result = 0;

            // Same body check as for submits; the extra report fields below are filled only for a
            // report.
            if (!(message.getBody() instanceof MessageBuilder)) {
                Logger.log("CNGPDeliverRequest.getRequest : fail to get SSMP message body !", 36028805608898560L);

                result = 0;

            } else {
                MessageBuilder messageBody = (MessageBuilder)(message.getBody());

                ((CngpDeliver) packet).msgFmt = messageBody.getCharset();
                ((CngpDeliver) packet).msgContent = messageBody.getContent();
                ((CngpDeliver) packet).msgLength = (((CngpDeliver) packet).msgContent != null ? ((CngpDeliver) packet).msgContent.length : 0);

                // A normal deliver is complete once its content is set.
                if (!message.isReport()) result = 1;

                else {

                    MessageSender messageSender = null;
                    // Report details are read from the sender properties only when they carry the
                    // CNGP flag, with "001", "000" and "001" for a missing sub, err or dlvrd.
                    // Without the flag the same defaults apply and no report text is taken.
                    if ((messageSender = (MessageSender) messageBody.getProperties(false)) != null &&
                            messageSender.getBoolean("CNGP", false)) { 

                        ((CngpDeliver) packet).sub = messageSender.getString("CNGP.sub", "001");
                        ((CngpDeliver) packet).err = messageSender.getString("CNGP.err", "000");

                        ((CngpDeliver) packet).reportText = messageSender.get("CNGP.text", (byte[]) null);

                        ((CngpDeliver) packet).dlvrd = messageSender.getString("CNGP.dlvrd", "001");

                    } else {

                        ((CngpDeliver) packet).sub = "001";
                        ((CngpDeliver) packet).err = "000";

                        ((CngpDeliver) packet).dlvrd = "001";
                    }

                    // the report text defaults to the first 10 bytes of the content
                    if (((CngpDeliver) packet).reportText == null && ((CngpDeliver) packet).msgContent != null) {

                        // Takes at most 10 bytes: 25 bytes of content give 10, and 4 bytes give 4.
                        int minLen = (((CngpDeliver) packet).msgContent.length > 10 ? 10 : ((CngpDeliver) packet).msgContent.length);
                        ((CngpDeliver) packet).reportText = new byte[minLen];

                        System.arraycopy(((CngpDeliver) packet).msgContent, 0, ((CngpDeliver) packet).reportText, 0, minLen);
                    }

                    // As on the submit path, the flag is removed after reading.
                    if (messageSender != null) messageSender.remove("CNGP");
                    result = 1;
                }
            }

            return (result != 0 ? packet : null);
        }

        // Reached only when neither mask allows the message.
        Logger.log("CNGPGateway(" + getName() + ").getRequest : message is not exportable !", 36028798092705792L); return null;
    }

    /**
     * Turns an incoming packet into an Envelope by its commandId: 2 is read as a CngpSubmit, 3 as
     * a CngpDeliver, and anything else is logged and gives null. Both branches start from a new
     * envelope with an empty MessageBuilder body and this gateway's name.
     */
    protected final Envelope getMessage(Packet packet) {

        Envelope message;

        if (((CngpPacket) packet).commandId == 2) {

            message = new Envelope(); message.setBody(new MessageBuilder());

            message.setStatus(((CngpSubmit) packet).status);
            message.setGatewayName(getName());

            PacketHeader header = message.getHeader();

            // The new id is kept in keyBytes as well as in the header, because getResponse sends
            // these same bytes back in the submit response.
            keyBytes = sessionIds.toBytes(); header.setMessageId(Hex.fromBytes(keyBytes));
            // The id the Submit_Resp gives back is also the message's own id; a report names it.
            message.setMessageId(header.getMessageId());

            // CngpDecoder fills the remaining submit fields; a false result drops the message.
            if (!CngpDecoder.decode(message, (CngpSubmit) packet)) return null;

            return message;

        } else if (((CngpPacket) packet).commandId == 3) {

            message = new Envelope(); message.setBody(new MessageBuilder());

            message.setStatus(((CngpDeliver) packet).status);

            message.setGatewayName(getName());

            PacketHeader header = message.getHeader();

            header.setSequenceId(((CngpDeliver) packet).sequence);

            header.setType(CngpCommandType.toMessageType(((CngpDeliver) packet).commandId));

            header.setTag(((CngpDeliver) packet).tag);
            header.setMessageId(Hex.fromBytes(((CngpDeliver) packet).msgId));

            // Only a 14-character receive time is parsed, using characters 2 to 11, so the first
            // two and the last two characters are dropped. Any other length, or null, uses the
            // current time.
            if (((CngpDeliver) packet).receiveTime != null && ((CngpDeliver) packet).receiveTime.length() == 14) {
                header.setTime(TimeUtil.parse(((CngpDeliver) packet).receiveTime.substring(2, 2 + 10)));

            } else header.setTime(System.currentTimeMillis());

            message.setReport(((CngpDeliver) packet).isReport != 0);

            // For a report, the address info gets the reported id and the submit date, and the
            // report status gets this packet's sequence, id, stat and done date. Dates that are
            // null or shorter than 10 characters are left unset.
            if (message.isReport()) {

                AddressInfo addressInfo = message.getAddressInfo();

                addressInfo.setMessageId(Hex.fromBytes(((CngpDeliver) packet).reportMsgId));

                if (((CngpDeliver) packet).submitDate != null && ((CngpDeliver) packet).submitDate.length() >= 10) {
                    addressInfo.setTime(TimeUtil.parse(((CngpDeliver) packet).submitDate));
                }

                ReportStatus reportStatus = message.getReportStatus();

                reportStatus.setSequenceId(((CngpDeliver) packet).sequence);
                reportStatus.setMessageId(Hex.fromBytes(((CngpDeliver) packet).msgId));
                reportStatus.setStat(((CngpDeliver) packet).stat);

                if (((CngpDeliver) packet).doneDate != null && ((CngpDeliver) packet).doneDate.length() >= 10) {
                    reportStatus.setDoneTime(TimeUtil.parse(((CngpDeliver) packet).doneDate));
                }

                // The terminals are swapped back for a report, mirroring getRequest, and any
                // recipients already on the envelope are cleared before the destination is set.
                message.setSourceTerminal(((CngpDeliver) packet).destTermId);
                if (message.getRecipientCount() > 0) message.clearRecipients();

                message.setDestinationTerminal(((CngpDeliver) packet).srcTermId);

            } else {
                message.setSourceTerminal(((CngpDeliver) packet).srcTermId);
                if (message.getRecipientCount() > 0) message.clearRecipients();

                message.setDestinationTerminal(((CngpDeliver) packet).destTermId);
            }

            int result = 0;

            if (!(message.getBody() instanceof MessageBuilder)) {
                Logger.log("CNGPDeliverMessage.getMessage : fail to get SSMP message body !", 36028805608898560L);

                result = 0;
            } else {

                MessageBuilder messageBody = (MessageBuilder)(message.getBody());
                // The numeric format is mapped to a charset name through SmsCharsetType.
                messageBody.setCharset(SmsCharsetType.nameOf(((CngpDeliver) packet).msgFmt));
                messageBody.setContent(((CngpDeliver) packet).msgContent);

                if (message.isReport()) {

                    MessageSender messageSender = null;
                    // Report extras go into the body's sender properties under the "CNGP" flag,
                    // where getRequest reads them back with the same defaults.
                    if ((messageSender = (MessageSender) messageBody.getProperties(true)) != null) { 

                        messageSender.put("CNGP", true);

                        // only values differing from the defaults are stored
                        String subAddr = ((CngpDeliver) packet).sub;
                        if (subAddr != null && subAddr.length() > 0 && !subAddr.equals("001")) messageSender.setString("CNGP.sub", subAddr);

                        String errCd = ((CngpDeliver) packet).err;
                        if (errCd != null && errCd.length() > 0 && !errCd.equals("000")) messageSender.setString("CNGP.err", errCd);

                        String dlvrd = ((CngpDeliver) packet).dlvrd;
                        if (dlvrd != null && dlvrd.length() > 0 && !dlvrd.equals("001")) messageSender.setString("CNGP.dlvrd", dlvrd);

                        // Without its own report text, the report keeps up to the first 10 bytes
                        // of the content; 3 bytes of content keep those 3, and an empty result is
                        // not stored.
                        if (((CngpDeliver) packet).reportText == null && ((CngpDeliver) packet).msgContent != null) {

                            int minLen = (((CngpDeliver) packet).msgContent.length > 10 ? 10 : ((CngpDeliver) packet).msgContent.length);
                            ((CngpDeliver) packet).reportText = new byte[minLen];

                            System.arraycopy(((CngpDeliver) packet).msgContent, 0, ((CngpDeliver) packet).reportText, 0, minLen);
                        }

                        byte[ ] smsText = ((CngpDeliver) packet).reportText;
                        if (smsText != null && smsText.length > 0) messageSender.put("CNGP.text", smsText);
                    }
                }

                result = 1;
            }

            return (result != 0 ? message : null);
        }

        // Packets with a commandId other than 2 or 3 cannot become messages.
        Logger.log("CNGPGateway(" + getName() + ").getMessage : fail to get message from packet !", 36028798092705792L); return null;
    }

    /**
     * Applies a peer's response to the message that was sent: the address info gets the current
     * time, the response sequence, the status and its description from CngpStatus. CommandId
     * -2147483646 is read as a CngpSubmitResponse, whose id goes to the address info. -2147483645
     * is read as a CngpDeliverResponse, whose id becomes the report message id for a report and
     * the address info id otherwise. Other packets are logged and give false.
     */
    protected final boolean setResponse(Envelope message, Packet packet) {

        if (((CngpPacket) packet).commandId == -2147483646) {

            AddressInfo addressInfo = message.getAddressInfo();

            addressInfo.setTime(System.currentTimeMillis());
            addressInfo.setSequenceId(((CngpSubmitResponse) packet).sequence);
            addressInfo.setMessageId(Hex.fromBytes(((CngpSubmitResponse) packet).msgId));

            addressInfo.setStatus(((CngpSubmitResponse) packet).status);
            addressInfo.setStatusText(CngpStatus.describe(((CngpSubmitResponse) packet).status));

        } else if (((CngpPacket) packet).commandId == -2147483645) {

            AddressInfo addressInfo = message.getAddressInfo();

            addressInfo.setTime(System.currentTimeMillis());
            addressInfo.setSequenceId(((CngpDeliverResponse) packet).sequence);

            if (message.isReport()) {

                message.setReportMessageId(Hex.fromBytes(((CngpDeliverResponse) packet).msgId));

            } else { addressInfo.setMessageId(Hex.fromBytes(((CngpDeliverResponse) packet).msgId)); }

            addressInfo.setStatus(((CngpDeliverResponse) packet).status);
            addressInfo.setStatusText(CngpStatus.describe(((CngpDeliverResponse) packet).status));

        } else {
            Logger.log("CNGPGateway(" + getName() + ").setResponse : fail to set response of packet !", 36028798092705792L);	return false;
        }

        return true;
    }

    /**
     * Builds the reply to an incoming request under the request's sequence. Commands 1, 4 and 6
     * get plain login, active test and exit responses, 2 and 3 are also passed to handleRequest,
     * and anything else is logged and gives null.
     */
    protected final Packet getResponse(Packet packet) {

        CngpPacket responsePacket = null;

        switch(((CngpPacket) packet).commandId) {
        case 1:

            responsePacket = new CngpLoginResponse(((CngpPacket) packet).sequence);
            break;

        case 2:

            // A submit whose own status is 0 is handled now: success replies 0 with keyBytes as
            // the id, failure replies 1. A nonzero request status is echoed back without handling.
            responsePacket = new CngpSubmitResponse(((CngpPacket) packet).sequence);

            // A refused request is answered with 1 (system busy): its own status is 0 here.
            if (((CngpPacket) packet).status == 0) {

                ((CngpSubmitResponse) responsePacket).status = (handleRequest((CngpPacket) packet) ? 0x00 : 1);
                ((CngpSubmitResponse) responsePacket).msgId = keyBytes;

            } else { ((CngpSubmitResponse) responsePacket).status = ((CngpPacket) packet).status; }

            break;

        case 3:

            // A deliver is handled the same way, but its reply always echoes the deliver's own id,
            // whatever the status.
            responsePacket = new CngpDeliverResponse(((CngpPacket) packet).sequence);

            if (((CngpPacket) packet).status == 0) {
                ((CngpDeliverResponse) responsePacket).status = (handleRequest((CngpPacket) packet) ? 0x00 : 1);

            } else { ((CngpDeliverResponse) responsePacket).status = ((CngpPacket) packet).status; }

            ((CngpDeliverResponse) responsePacket).msgId = ((CngpDeliver) packet).msgId;

            break;

        case 4:

            responsePacket = new CngpActiveTestResponse(((CngpPacket) packet).sequence);
            break;

        case 6:

            responsePacket = new CngpExitResponse(((CngpPacket) packet).sequence);
            break;

        default:
            Logger.log("CNGPGateway(" + getName() + ").getResponse : invalid CNGP request !", 36028798092705792L); return null;
        }

        // Tag and address are copied from the request onto the reply.
        responsePacket.tag = ((CngpPacket) packet).tag;

        responsePacket.setAddress(((CngpPacket) packet).getAddress());

        return responsePacket;
    }
}
