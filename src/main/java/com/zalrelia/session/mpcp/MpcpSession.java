/*
 * Runs one MPCP link for a gateway, as either the client or the server side of a bind.
 * loadUserProfiles pulls the enterprise code, service code and address prefix from the session's
 * authenticator and must succeed first, because login, accept and the packet rewriting all read
 * that state. Packets are sorted by command id into those this session may send, receive, handle,
 * export or import. Submit and deliver packets are rewritten in place: preprocess prefixes the
 * destination address and re-encodes coding 8 text, and postprocess undoes both. login, accept and
 * logout each write and read packets directly on the MpcpConnection, and they set or clear the
 * authenticated flag.
 */
package com.zalrelia.session.mpcp;

import com.zalrelia.Codec;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;
import com.zalrelia.util.address.AddressCodec;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.mpcp.BindPacket;
import com.zalrelia.mpcp.BindResponsePacket;
import com.zalrelia.mpcp.CommandIds;
import com.zalrelia.mpcp.LogoutPacket;
import com.zalrelia.mpcp.MpcpConnection;
import com.zalrelia.mpcp.MPCPDeliver;
import com.zalrelia.mpcp.MPCPLogoutResponse;
import com.zalrelia.mpcp.MPCPPacket;
import com.zalrelia.mpcp.MpcpSubmitMessage;
import com.zalrelia.mpcp.SessionRequestPacket;
import com.zalrelia.smias.StatusCodes;

/**
 * The session type string set in the constructor or by accept decides the bind type, which command
 * ids are exported or imported, and how the handshake is run.
 */
public final class MpcpSession extends PacketSession {

    /**
     * Set only by loadUserProfiles. It supplies the configured values and the deriveKey function
     * that both handshakes use to compute the address range.
     */
    private MpcpRequestHandler settings;

    /**
     * Passed to AddressCodec in both directions. It is never checked, so it may be null when the
     * profile has no prefix.
     */
    private String prefix;
    /**
     * Optional. It is only applied by fillSubmitFields when it is non-empty.
     */
    private String serviceCode;
    /**
     * Guaranteed non-empty once loadUserProfiles has returned true. fillSubmitFields uses it as
     * the submit source address.
     */
    private String enterpriseCode;

    public MpcpSession(String name, String type) {
        super(name, type, new MpcpConnection());
    }

    /**
     * Calls the superclass first, then drops the profile state so nothing from this session is
     * kept.
     */
    public final void finalize() {
        super.finalize();
        settings = null;
        prefix = null;
        serviceCode = null;
        enterpriseCode = null;
    }

    /**
     * Returns false and leaves the fields unset when there is no authenticator or no enterprise
     * code. Service code and prefix are read without validation.
     */
    public final boolean loadUserProfiles() {
        settings = (MpcpRequestHandler) getAuthenticator();
        if (settings == null) {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "loadUserProfiles : " +
                    "fail to get authenticate !", 36028797287399424L);
            return false;
        }

        // load MPCP connection parameters
        enterpriseCode = settings.getValue("\\enterprise_code", null);
        // An empty or missing enterprise code fails the whole profile load, because login sends it
        // and accept compares against it.
        if (enterpriseCode == null || enterpriseCode.length() <= 0) {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "loadUserProfiles : " +
                    "invalid enterprise code !", 36028797287399424L);
            return false;
        }
        // service type
        serviceCode = settings.getValue("\\service_code", null);
        // load address prefix
        prefix = settings.getValue("\\prefix", null);
        return true;
    }

    public final boolean isSendable(Packet packet) {
        return CommandIds.isRequest(packet.commandId);
    }

    public final boolean isReceivable(Packet packet) {
        return CommandIds.isResponse(packet.commandId);
    }

    /**
     * True for exactly four ids. Ids 3 and 4 are the same ones that preprocess and postprocess
     * rewrite as submit and deliver packets.
     */
    public final boolean isHandled(Packet packet) {
        switch (packet.commandId) {
            case -2147483645:
            case -2147483644:
            case 3:
            case 4:
                return true;

            default:
                return false;
        }
    }

    /**
     * Accepts only the id pair that logout treats as a terminate request (2) and a terminate
     * response.
     */
    public final boolean isSupported(Packet packet) {
        if (packet.commandId != 2 &&
                packet.commandId != -2147483646) {
            return false;
        }
        return true;
    }

    /**
     * Exactly two command ids pass, 8 and -2147483640. Every other id is refused.
     */
    public final boolean isAcceptable(Packet packet) {
        if (packet.commandId != 8 &&
                packet.commandId != -2147483640) {
            return false;
        }
        return true;
    }

    /**
     * Exports whatever the client or server predicate for this session's own type allows.
     */
    public final boolean isExportable(Packet packet) {
        return matchesSessionType(getType(), packet.commandId);
    }

    /**
     * Mirrors matchesSessionType. For example, a "session.client.receiver" imports ids that
     * CommandIds.isServerReceiver accepts, while it exports ids that isClientReceiver accepts.
     */
    public final boolean isImportable(Packet packet) {
        // a session imports what the opposite side of the same bind type exports
        String sessionType = getType();
        int commandId = packet.commandId;
        if (sessionType.equals("session.client.transmitter")) {
            return CommandIds.isServerTransmitter(commandId);
        } else if (sessionType.equals("session.client.receiver")) {
            return CommandIds.isServerReceiver(commandId);
        } else if (sessionType.equals("session.client.transceiver")) {
            return CommandIds.isServerTransceiver(commandId);
        } else if (sessionType.equals("session.server.transmitter")) {
            return CommandIds.isClientTransmitter(commandId);
        } else if (sessionType.equals("session.server.receiver")) {
            return CommandIds.isClientReceiver(commandId);
        } else if (sessionType.equals("session.server.transceiver")) {
            return CommandIds.isClientTransceiver(commandId);
        }
        return false;
    }

    /**
     * Changes the packet in place before handing it to the superclass. The superclass result is
     * returned unchanged, and packets other than 3 and 4 pass straight through.
     */
    protected final boolean preprocess(Packet packet) {
        switch (packet.commandId) {
            case 3: {
                MpcpSubmitMessage submitMessage = (MpcpSubmitMessage) packet;
                // Fills the source address from the enterprise code and forces the configured
                // service type before the address is encoded.
                fillSubmitFields(serviceCode, enterpriseCode, submitMessage);
                submitMessage.destinationAddress = AddressCodec.encode(prefix, submitMessage.destinationAddress);
                // Coding 8 becomes 15 even when the message is empty. Only a non-empty body is
                // converted with Unicoder using gb2312.
                if (submitMessage.messageCoding == 8) {
                    submitMessage.messageCoding = 15;
                    if (submitMessage.shortMessage != null && submitMessage.shortMessage.length > 0) {
                        submitMessage.shortMessage = Unicoder.decodeUnicode(submitMessage.shortMessage, "gb2312");
                        // The length is recomputed from the new byte array, because the conversion
                        // can change the byte count. A null result gives length 0.
                        submitMessage.messageLength = submitMessage.shortMessage != null ? submitMessage.shortMessage.length : 0;
                    }
                }
                break;
            }
            // Same address and coding rewrite as the submit case, but a deliver gets no source or
            // service-type fill.
            case 4: {
                MPCPDeliver deliver = (MPCPDeliver) packet;
                deliver.destinationAddress = AddressCodec.encode(prefix, deliver.destinationAddress);
                if (deliver.dataCoding == 8) {
                    deliver.dataCoding = 15;
                    if (deliver.shortMessage != null && deliver.shortMessage.length > 0) {
                        deliver.shortMessage = Unicoder.decodeUnicode(deliver.shortMessage, "gb2312");
                        deliver.smLength = deliver.shortMessage != null ? deliver.shortMessage.length : 0;
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.preprocess(packet);
    }

    /**
     * The inverse of preprocess: decodes the destination with the prefix and turns coding 15 back
     * into 8 with encodeUnicode. Submit packets also get fillSubmitFields again, so the configured
     * source and service type are applied on this path too.
     */
    protected final boolean postprocess(Packet packet) {
        switch (packet.commandId) {
            case 3: {
                MpcpSubmitMessage submitMessage = (MpcpSubmitMessage) packet;
                fillSubmitFields(serviceCode, enterpriseCode, submitMessage);
                submitMessage.destinationAddress = AddressCodec.decode(prefix, submitMessage.destinationAddress);
                if (submitMessage.messageCoding == 15) {
                    submitMessage.messageCoding = 8;
                    if (submitMessage.shortMessage != null && submitMessage.shortMessage.length > 0) {
                        submitMessage.shortMessage = Unicoder.encodeUnicode(submitMessage.shortMessage, "gb2312");
                        submitMessage.messageLength = submitMessage.shortMessage != null ? submitMessage.shortMessage.length : 0;
                    }
                }
                break;
            }
            case 4: {
                MPCPDeliver deliver = (MPCPDeliver) packet;
                deliver.destinationAddress = AddressCodec.decode(prefix, deliver.destinationAddress);
                if (deliver.dataCoding == 15) {
                    deliver.dataCoding = 8;
                    if (deliver.shortMessage != null && deliver.shortMessage.length > 0) {
                        deliver.shortMessage = Unicoder.encodeUnicode(deliver.shortMessage, "gb2312");
                        deliver.smLength = deliver.shortMessage != null ? deliver.shortMessage.length : 0;
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.postprocess(packet);
    }

    /**
     * Client-side bind: sends one BindPacket, expects exactly one reply, and marks the session
     * authenticated only if the reply's id, sequence and status all pass.
     */
    public final boolean login() {
        // create connect packet and send
        BindPacket connect = new BindPacket();
        // The timestamp signature is also the input to deriveKey. The server recomputes the range
        // from this same signature in accept and compares the two.
        connect.signature = Codec.toTimestamp(System.currentTimeMillis());
        connect.version = 18;
        // This read happens before the try block, so a missing settings object makes the method
        // throw instead of returning false.
        connect.enterpriseCode = settings.getValue("\\enterprise_code", null);    // enterprise code
        connect.addressRange = settings.deriveKey(connect.signature);
        // The bind type comes from the type suffix: transmitter gives 0, receiver gives 1,
        // transceiver gives 2. Any other suffix aborts before anything is written.
        if (getType().endsWith("transmitter")) {
            connect.bindType = 0;
        } else if (getType().endsWith("receiver")) {
            connect.bindType = 1;
        } else if (getType().endsWith("transceiver")) {
            connect.bindType = 2;
        } else {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                    "invalid session type !", 36028797287399424L);
            return false;
        }
        // The reply must echo this sequence, which is checked below.
        connect.sequence = (isBuildWhenDataAvailable() ? 1 : getSequence());

        if (!connect.isValid()) {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                    "invalid MPCP connect !", 36028797287399424L);
            return false;
        }
        try {
            ((MpcpConnection) getConnector()).write(connect);

            MPCPPacket packet;
            packet = (MPCPPacket) ((MpcpConnection) getConnector()).read();
            if (packet == null) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                        "fail to read packet !", 36028797287399424L);
                return false;
            }
            // Only the id that is then cast to BindResponsePacket is accepted, so the cast below
            // cannot fail for other packet types.
            if (packet.commandId != -2147483647) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                        "invalid connect response packet !", 36028797287399424L);
                return false;
            }
            if (packet.sequence != connect.sequence) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                        "sequence is not according to previous !", 36028797287399424L);
                return false;
            }
            BindResponsePacket connect_res;
            connect_res = (BindResponsePacket) packet;
            // A non-zero status is logged using its StatusCodes description, and the session stays
            // unauthenticated.
            if (connect_res.status != 0) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                        StatusCodes.getDescription(connect_res.status) + " !", 36028797287399424L);
                return false;
            }
            setAuthenticated(true);
            return true;
        } catch (Exception err) {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                    err.getMessage(), 36028797287399424L);
            Logger.log("MPCPSession(" + getName() + ")." + "login : " +
                    "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    /**
     * Server-side bind: reads one packet, which must have id 1. It sets this session's type from
     * the peer's bind type and answers with a BindResponsePacket that reuses the peer's sequence.
     */
    public final boolean accept() {
        try {
            MPCPPacket packet;
            packet = (MPCPPacket) ((MpcpConnection) getConnector()).read();
            if (packet == null) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "accept : " +
                        "fail to read packet !", 36028797287399424L);
                return false;
            }
            if (packet.commandId != 1) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "accept : " +
                        "invalid connect packet !", 36028797287399424L);
                return false;
            }
            BindPacket connect;
            connect = (BindPacket) packet;

            // Mirrors login's mapping: 0, 1 and 2 become the server transmitter, receiver and
            // transceiver types. Any other value returns false without sending a reply.
            switch (connect.bindType) {
                case 0:
                    setType("session.server.transmitter");
                    break;
                case 1:
                    setType("session.server.receiver");
                    break;
                case 2:
                    setType("session.server.transceiver");
                    break;
                default:
                    //log write
                    Logger.log("MPCPSession(" + getName() + ")." + "accept : " +
                            "invalid bind type(" + connect.bindType + ") !", 36028797287399424L);
                    return false;
            }

            BindResponsePacket connect_res;
            connect_res = new BindResponsePacket(packet.sequence);
            connect_res.version = 18;
            // The expected range is derived from the peer's signature with the local settings. It
            // only equals the peer's range when both sides derive the same value.
            connect_res.addressRange = settings.deriveKey(connect.signature);
            connect_res.status = 0;

            // check enterprise code
            if (!Strings.matches(connect.enterpriseCode,
                    settings.getValue("\\enterprise_code", null), false)) {
                connect_res.status = 16;
                // check address range
            } else if (!Strings.matches(connect.addressRange,
                    connect_res.addressRange, false)) {
                connect_res.status = 17;
                // check session number
            } else if (getOwner() instanceof ManagerGateway) {
                connect_res.status = ((ManagerGateway) getOwner()).hasSessionWithinLimit(getSlot(),
                        getType()) ? 20 : 0;
            }
            // The peer gets its own range back, so a refused peer never sees the expected key.
            connect_res.addressRange = connect.addressRange;
            ((MpcpConnection) getConnector()).write(connect_res);
            // The reply is written before this check, so a refused peer still receives its status
            // code.
            if (connect_res.status != 0) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "accept : " +
                        "invalid status(" + connect_res.status + ") !", 36028797287399424L);
                return false;
            }
            setAuthenticated(true);
            return true;
        } catch (Exception err) {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "accept : " +
                    err.getMessage(), 36028797287399424L);
            Logger.log("MPCPSession(" + getName() + ")." + "accept : " +
                    "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    /**
     * Sends a LogoutPacket with the next sequence and reads one packet. If the peer sent its own
     * terminate request (2), it is answered with a response carrying the peer's sequence. If a
     * terminate response arrives, a non-zero status is only logged. Both of those paths clear
     * authentication and return true. Any other packet returns false and leaves authentication
     * unchanged.
     */
    public final boolean logout() {
        LogoutPacket disconnect = new LogoutPacket();
        disconnect.sequence = getSequence();
        try {
            ((MpcpConnection) getConnector()).write(disconnect);

            MPCPPacket packet;
            packet = (MPCPPacket) ((MpcpConnection) getConnector()).read();
            if (packet == null) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "logout : " +
                        "fail to read packet !", 36028797287399424L);
                return false;
            }
            if (packet.commandId == 2) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "logout : " +
                        "terminate request was received !", 4503599895805952L);

                MPCPLogoutResponse disconnect_res;
                disconnect_res = new MPCPLogoutResponse(packet.sequence);
                disconnect_res.status = 0;
                ((MpcpConnection) getConnector()).write(disconnect_res);
            } else if (packet.commandId == -2147483646) {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "logout : " +
                        "terminate response was received !", 4503599895805952L);

                if (packet.status != 0) {
                    //log write
                    Logger.log("SMPPSession(" + getName() + ")." + "logout : " +
                            StatusCodes.getDescription(packet.status) + " !", 9007199523176448L);
                }
            } else {
                //log write
                Logger.log("MPCPSession(" + getName() + ")." + "logout : " +
                        "invalid terminate response packet !", 36028797287399424L);
                return false;
            }
            setAuthenticated(false);
            return true;
        } catch (Exception err) {
            //log write
            Logger.log("MPCPSession(" + getName() + ")." + "logout : " +
                    err.getMessage(), 36028797287399424L);
            Logger.log("MPCPSession(" + getName() + ")." + "logout : " +
                    "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    /**
     * Queues a SessionRequestPacket addressed to this session's id and type, with timeout -1,
     * through submit, and then returns the superclass's enquire result.
     */
    public final boolean enquire() {
        SessionRequestPacket request = new SessionRequestPacket();
        request.timeout = -1L;
        Address address = new Address();
        address.setId(-1L);
        address.setSessionId(-1L);
        // This second call overwrites the -1 set just above, so the request carries getId().
        address.setSessionId(getId());
        address.setName(getType());
        address.setFlags(0);

        request.setAddress(address);
        submit(request);
        return super.enquire();
    }

    /**
     * Maps each of the six session type strings to the matching CommandIds predicate. An unknown
     * type gives false, and a null type throws because equals is called on it.
     */
    public static boolean matchesSessionType(String sessionType, int commandId) {
        if (sessionType.equals("session.client.transmitter")) {
            return CommandIds.isClientTransmitter(commandId);
        } else if (sessionType.equals("session.client.receiver")) {
            return CommandIds.isClientReceiver(commandId);
        } else if (sessionType.equals("session.client.transceiver")) {
            return CommandIds.isClientTransceiver(commandId);
        } else if (sessionType.equals("session.server.transmitter")) {
            return CommandIds.isServerTransmitter(commandId);
        } else if (sessionType.equals("session.server.receiver")) {
            return CommandIds.isServerReceiver(commandId);
        } else if (sessionType.equals("session.server.transceiver")) {
            return CommandIds.isServerTransceiver(commandId);
        }
        return false;
    }

    /**
     * A non-empty sourceAddress always overwrites the packet's source. A non-empty serviceType
     * replaces the packet's value unless that value already starts with it. For example, with
     * "ABC" configured, "ABC1" is kept, while "XYZ" or null becomes "ABC".
     */
    private static void fillSubmitFields(String serviceType, String sourceAddress, MpcpSubmitMessage packet) {
        if (sourceAddress != null && sourceAddress.length() > 0) {
            packet.sourceAddress = sourceAddress;
        }
        // global service type setting
        if (serviceType != null && serviceType.length() > 0) {
            if (packet.serviceType == null || !packet.serviceType.startsWith(serviceType)) {
                packet.serviceType = serviceType;
            }
        }
    }
}
