/*
 * Adapts a generic packet session to SMPP by reading address settings and credentials from an
 * authenticator profile and running the bind handshake, either as a client in login or as a server
 * in accept. It also sends unbind in logout and queues enquire_link keepalives in enquire. Filter
 * methods decide, by command id and by the session type string, which PDUs the session handles,
 * sends, receives, exports and imports. preprocess and postprocess overwrite the source ton/npi on
 * submit_sm and deliver_sm and pass addresses through AddressCodec with the configured prefix
 * before handing off to the superclass. loadUserProfiles must have returned true before login or
 * accept, because both read the profile field without a null check.
 */
package com.zalrelia.smpp.session;

import com.zalrelia.Logger;
import com.zalrelia.pdu.AddressablePdu;
import com.zalrelia.pdu.BindReceiverPacket;
import com.zalrelia.pdu.BindRequest;
import com.zalrelia.pdu.BindTransceiverResponse;
import com.zalrelia.pdu.BindTransmitterPacket;
import com.zalrelia.pdu.EnquireLink;
import com.zalrelia.pdu.ErrorText;
import com.zalrelia.pdu.NamedPdu;
import com.zalrelia.pdu.Pdu;
import com.zalrelia.pdu.PduTypeChecker;
import com.zalrelia.pdu.ReceiverBindRequest;
import com.zalrelia.pdu.SMPPDeliverSM;
import com.zalrelia.pdu.DeliverPacket;
import com.zalrelia.pdu.TransceiverBindRequest;
import com.zalrelia.pdu.TransmitterBindRequest;
import com.zalrelia.pdu.Unbind;
import com.zalrelia.pdu.UnbindPacket;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.smpp.SmppAuthenticator;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;
import com.zalrelia.util.address.AddressCodec;
import com.zalrelia.Strings;
import com.zalrelia.smpp.SmppConnection;

public final class SmppSession extends PacketSession {
    /**
     * Set only by loadUserProfiles; login and accept read credentials from it, and preprocess and
     * postprocess use the three fields below it.
     */
    private SmppAuthenticator profile;
    private byte addressTon;
    private byte addressNpi;
    private String prefix;

    public SmppSession(String name, String ifc) {
        super(name, ifc, new SmppConnection());
    }

    /**
     * Calls the superclass first, then drops the references to the profile and the prefix.
     */
    public final void finalize() {
        super.finalize();
        profile = null;
        prefix = null;
    }

    /**
     * Fetches the session's authenticator and caches ton, npi and prefix from it, passing 0, 0 and
     * null as the fallback values. Returns false and leaves every field unchanged when no
     * authenticator is available.
     */
    public final boolean loadUserProfiles() {
        profile = (SmppAuthenticator) getAuthenticator();
        if (profile == null) {
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").loadUserProfiles : ").append("fail to get authenticate !").toString(), 36028797287399424L);
            return false;
        }
        addressTon = profile.getByte("\\address.ton", (byte) 0);
        addressNpi = profile.getByte("\\address.npi", (byte) 0);
        prefix = profile.getValue("\\prefix", null);
        return true;
    }

    public final boolean isSendable(Packet pkt) {
        return PduTypeChecker.isSendableType(pkt.commandId);
    }

    public final boolean isReceivable(Packet pkt) {
        return PduTypeChecker.isReceivableType(pkt.commandId);
    }

    /**
     * True for submit_sm (0x4), deliver_sm (0x5), submit_multi (0x21) and data_sm (0x103), and for
     * their responses, which have the high bit 0x80000000 set.
     */
    public final boolean isHandled(Packet pkt) {
        switch (pkt.commandId) {
            case 0x80000004:
            case 0x80000005:
            case 0x80000021:
            case 0x80000103:
            case 0x00000004:
            case 0x00000005:
            case 0x00000021:
            case 0x00000103:
                return true;
            default:
                return false;
        }
    }


    /**
     * Matches only unbind (0x6) and its response (0x80000006).
     */
    public final boolean isSupported(Packet pkt) {
        if (pkt.commandId != 0x00000006 &&
                pkt.commandId != 0x80000006) {
            return false;
        }
        return true;
    }


    /**
     * Matches only enquire_link (0x15) and its response (0x80000015).
     */
    public final boolean isAcceptable(Packet pkt) {
        if (pkt.commandId != 0x00000015 &&
                pkt.commandId != 0x80000015) {
            return false;
        }
        return true;
    }


    public final boolean isExportable(Packet pkt) {
        return isPduAllowedForType(getType(), pkt.commandId);
    }


    /**
     * Mirrors isPduAllowedForType with the client and server checks swapped. For example, a client
     * transmitter imports transmitter bind types but exports transmitter types, while a server
     * transmitter does the reverse. An unknown type imports nothing.
     */
    public final boolean isImportable(Packet pkt) {
        String sessionType = getType();
        int commandId = pkt.commandId;
        if (sessionType.equals("session.client.transmitter")) {
            return PduTypeChecker.isTransmitterBindType(commandId);
        } else if (sessionType.equals("session.client.receiver")) {
            return PduTypeChecker.isReceiverBindType(commandId);
        } else if (sessionType.equals("session.client.transceiver")) {
            return PduTypeChecker.isTransceiverBindType(commandId);
        } else if (sessionType.equals("session.server.transmitter")) {
            return PduTypeChecker.isTransmitterType(commandId);
        } else if (sessionType.equals("session.server.receiver")) {
            return PduTypeChecker.isReceiverType(commandId);
        } else if (sessionType.equals("session.server.transceiver")) {
            return PduTypeChecker.isTransceiverType(commandId);
        } else {
            return false;
        }
    }

    protected final boolean preprocess(Packet pkt) {
        // set the configured ton/npi and decode the destination number with the prefix
        switch (pkt.commandId) {
            // deliver_sm: the source address gets the configured ton/npi, and the destination
            // number is decoded against the prefix; a null destination is skipped.
            case 0x00000005: {
                SMPPDeliverSM deliver = (SMPPDeliverSM) pkt;
                applyAddressFields(addressTon, addressNpi, deliver);
                if (deliver.destinationAddress != null) {
                    deliver.destinationAddress.address = AddressCodec.decode(prefix, deliver.destinationAddress.address);
                }
                break;
            }
            // submit_sm is cast to DeliverPacket here and handled the same way as deliver_sm.
            case 0x00000004: {
                DeliverPacket submit = (DeliverPacket) pkt;
                applyAddressFields(addressTon, addressNpi, submit);
                if (submit.destinationAddress != null) {
                    submit.destinationAddress.address = AddressCodec.decode(prefix, submit.destinationAddress.address);
                }
                break;
            }
            default:
                break;
        }
        // Command ids other than 0x4 and 0x5 reach the superclass unchanged.
        return super.preprocess(pkt);
    }


    /**
     * Counterpart of preprocess: it applies the same ton/npi but encodes the source number with
     * the prefix, leaving the destination untouched.
     */
    protected final boolean postprocess(Packet pkt) {
        // set the configured ton/npi and encode the source number with the prefix
        switch (pkt.commandId) {
            case 0x00000005: {
                SMPPDeliverSM deliver = (SMPPDeliverSM) pkt;
                applyAddressFields(addressTon, addressNpi, deliver);
                if (deliver.sourceAddress != null) {
                    deliver.sourceAddress.address = AddressCodec.encode(prefix, deliver.sourceAddress.address);
                }
                break;
            }
            case 0x00000004: {
                DeliverPacket submit = (DeliverPacket) pkt;
                applyAddressFields(addressTon, addressNpi, submit);
                if (submit.sourceAddress != null) {
                    submit.sourceAddress.address = AddressCodec.encode(prefix, submit.sourceAddress.address);
                }
                break;
            }
            default:
                break;
        }
        return super.postprocess(pkt);
    }

    /**
     * To login/logout access
     */

    public final boolean login() {
        // The bind PDU type follows the suffix of the session type; the three suffixes do not
        // overlap, so the order of the checks does not change the result.
        BindRequest bindRequest = null;
        if (getType().endsWith("transmitter")) {
            bindRequest = new TransmitterBindRequest(0);
        } else if (getType().endsWith("transceiver")) {
            bindRequest = new TransceiverBindRequest(0);
        } else if (getType().endsWith("receiver")) {
            bindRequest = new ReceiverBindRequest(0);
        } else {
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append("invalid session type !").toString(), 36028797287399424L);
            return false;
        }
        // Credentials, system type and interface version come from the profile, so a missing key
        // yields a null field, which isValid below may reject.
        bindRequest.systemId = profile.getValue("\\account", null);
        bindRequest.password = profile.getValue("\\password", null);
        bindRequest.systemType = profile.getValue("\\system_type", null);
        bindRequest.interfaceVersion = profile.getVersion();
        // Only bind request types that carry a source address get the configured ton/npi and the
        // address from the profile.
        if (bindRequest.sourceAddress != null) {
            bindRequest.sourceAddress.addrTon = addressTon;
            bindRequest.sourceAddress.addrNpi = addressNpi;
            bindRequest.sourceAddress.address = profile.getValue("\\address", null);
        }
        // Uses sequence 1 when isBuildWhenDataAvailable is true, and otherwise the next value from
        // getSequence. The response must echo this sequence.
        bindRequest.sequence = isBuildWhenDataAvailable() ? 1 : getSequence();
        if (!bindRequest.isValid()) {
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append("invalid SMPP bind !").toString(), 36028797287399424L);
            return false;
        }
        try {
            ((SmppConnection) getConnector()).write(bindRequest);
            // A single blocking read follows the write; no other PDU is expected before the bind
            // response.
            Pdu bindResponse = (Pdu) ((SmppConnection) getConnector()).read();
            if (bindResponse == null) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append("fail to read packet !").toString(), 36028797287399424L);
                return false;
            }
            // The response id must be the request id with the high bit set, e.g. bind_transmitter
            // 0x00000002 expects 0x80000002.
            if (bindResponse.commandId != (0x80000000 | bindRequest.commandId)) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append("invalid bind response packet !").toString(), 36028797287399424L);
                return false;
            }
            if (bindResponse.sequence != bindRequest.sequence) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append("sequence is not according to previous !").toString(), 36028797287399424L);
                return false;
            }
            // A nonzero command status means the peer refused the bind; its text from ErrorText is
            // logged and the session stays unauthenticated.
            if (((NamedPdu) bindResponse).status != 0) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append(ErrorText.describe(((NamedPdu) bindResponse).status)).append(" !").toString(), 36028797287399424L);
                return false;
            }
            setAuthenticated(true);
            return true;
        } catch (Exception e) {
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append(e.getMessage()).toString(), 36028797287399424L);
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").login : ").append("unexpected exit !").toString(), 36028797287399424L);
            return false;
        }
    }


    /**
     * Server side of the handshake. It reads one PDU, which must be a bind, sets the session type
     * from its command id, checks the credentials against the profile and always writes a bind
     * response before deciding.
     */
    public final boolean accept() {
        try {
            Pdu bindRequest = (Pdu) ((SmppConnection) getConnector()).read();
            if (bindRequest == null) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").accept : ").append("fail to read packet !").toString(), 36028797287399424L);
                return false;
            }

            NamedPdu bindResponse = null;
            // bind_transmitter (0x2), bind_receiver (0x1) and bind_transceiver (0x9) each set the
            // matching server session type and a response carrying the request's sequence. Any
            // other id is rejected without a reply.
            switch (bindRequest.commandId) {
                case 0x00000002:
                    setType("session.server.transmitter");
                    bindResponse = new BindTransmitterPacket(bindRequest.sequence);
                    break;
                case 0x00000001:
                    setType("session.server.receiver");
                    bindResponse = new BindReceiverPacket(bindRequest.sequence);
                    break;
                case 0x00000009:
                    setType("session.server.transceiver");
                    bindResponse = new BindTransceiverResponse(bindRequest.sequence);
                    break;
                default:
                    Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").accept : ").append("invalid bind packet !").toString(),
                            36028797287399424L);
                    return false;
            }
            // The response reports "relaycore" as its system id.
            bindResponse.systemId = "relaycore";
            bindResponse.status = 0;
            // check validation for account
            if (!Strings.matches(((BindRequest) bindRequest).systemId, profile.getValue("\\account", null), true)) {
                bindResponse.status = 15;
            } else if (!Strings.matches(((BindRequest) bindRequest).password, profile.getValue("\\password", null), true)) {
                bindResponse.status = 14;
            } else if (getOwner() instanceof ManagerGateway) {
                // A true result from hasSessionWithinLimit sets status 255, which rejects the
                // bind; false keeps status 0.
                bindResponse.status = ((ManagerGateway) getOwner()).hasSessionWithinLimit(getSlot(), getType()) ? 255 : 0;
            }
            ((SmppConnection) getConnector()).write(bindResponse);
            // The response has already gone out, so the peer learns any rejection status before
            // this method returns false.
            if (bindResponse.status != 0) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").accept : ").append("invalid status(").append(bindResponse.status).append(") !").toString(),
                        36028797287399424L);
                return false;
            }
            setAuthenticated(true);
            return true;
        } catch (Exception e) {
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").accept : ").append(e.getMessage()).toString(), 36028797287399424L);
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").accept : ").append("unexpected exit !").toString(), 36028797287399424L);
            return false;
        }
    }


    /**
     * Sends unbind with a fresh sequence and waits for one PDU. The session counts as logged out
     * whether the reply is an unbind response or an unbind sent by the peer.
     */
    public final boolean logout() {
        Unbind unbindRequest = new Unbind();
        unbindRequest.sequence = getSequence();
        try {
            ((SmppConnection) getConnector()).write(unbindRequest);
            Pdu unbindResponse = (Pdu) ((SmppConnection) getConnector()).read();
            if (unbindResponse == null) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append("fail to read packet !").toString(), 36028797287399424L);
                return false;
            }
            // The peer sent its own unbind instead of answering, so it is acknowledged with a
            // status-0 unbind response carrying the peer's sequence.
            if (unbindResponse.commandId == 0x00000006) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append("unbind request was received !").toString(),
                        4503599895805952L);
                unbindResponse = new UnbindPacket(unbindResponse.sequence);
                ((UnbindPacket) unbindResponse).status = 0;
                ((SmppConnection) getConnector()).write(unbindResponse);
            } else if (unbindResponse.commandId == 0x80000006) {
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append("unbind response was received !").toString(),
                        4503599895805952L);
                // check it out
                if (unbindResponse.status != 0) {
                    Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append(ErrorText.describe(unbindResponse.status)).append(" !").toString(),
                            9007199523176448L);
                }
            } else {
                // Any other PDU leaves the session authenticated and returns false.
                Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append("invalid unbind response packet !").toString(), 36028797287399424L);
                return false;
            }
            setAuthenticated(false);
            return true;
        } catch (Exception e) {
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append(e.getMessage()).toString(), 36028797287399424L);
            Logger.log(new StringBuffer().append("SMPPSession(").append(getName()).append(").logout : ").append("unexpected exit !").toString(), 36028797287399424L);
            return false;
        }
    }


    /**
     * Builds an enquire_link with sequence 0, timeout -1 and a synthetic address holding id and
     * sequence -1 and this session's id and type. It queues it through submit, then lets the
     * superclass do its own enquire work and return its result.
     */
    public final boolean enquire() {
        EnquireLink enquire = new EnquireLink(0);
        enquire.timeout = -1L;

        Address address = new Address();
        address.setId(-1L);
        address.setSequence(-1L);
        address.setSessionId(getId());
        address.setName(getType());
        address.setFlags(0);
        enquire.setAddress(address);
        submit(enquire);
        return super.enquire();
    }

    /**
     * helper functions
     */

    public static boolean isPduAllowedForType(String sessionType, int commandId) {
        if (sessionType.equals("session.client.transmitter")) {
            return PduTypeChecker.isTransmitterType(commandId);
        } else if (sessionType.equals("session.client.receiver")) {
            return PduTypeChecker.isReceiverType(commandId);
        } else if (sessionType.equals("session.client.transceiver")) {
            return PduTypeChecker.isTransceiverType(commandId);
        } else if (sessionType.equals("session.server.transmitter")) {
            return PduTypeChecker.isTransmitterBindType(commandId);
        } else if (sessionType.equals("session.server.receiver")) {
            return PduTypeChecker.isReceiverBindType(commandId);
        } else if (sessionType.equals("session.server.transceiver")) {
            return PduTypeChecker.isTransceiverBindType(commandId);
        } else {
            return false;
        }
    }


    /**
     * Only the source address is changed, and only when it is present; the destination keeps its
     * own ton/npi.
     */
    private static void applyAddressFields(byte ton, byte npi, AddressablePdu packet) {
        if (packet.sourceAddress != null) {
            packet.sourceAddress.addrTon = ton;
            packet.sourceAddress.addrNpi = npi;
        }
    }
}
