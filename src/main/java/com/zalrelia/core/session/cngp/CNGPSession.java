/*
 * Runs one CNGP link over its own CngpConnection, playing either the client or the server side
 * depending on the session type string. loadUserProfiles reads the enterprise code, service code
 * and address prefix from an SmgpAuthenticator, and it must succeed before anything else runs.
 * login, accept, preprocess and postprocess all read what it stores. login sends the handshake
 * from the client side, accept answers it on the server side, logout exchanges exit packets, and
 * enquire queues an active test. preprocess and postprocess rewrite submit and deliver packets
 * (account codes, prefixed numbers, content format) before handing them to the parent hooks.
 */
package com.zalrelia.core.session.cngp;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.smgp.SmgpAuthenticator;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;
import com.zalrelia.cngp.CngpConnection;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.cngp.message.CngpActiveTest;
import com.zalrelia.cngp.CngpCommands;
import com.zalrelia.cngp.message.CngpDeliver;
import com.zalrelia.cngp.message.CngpExit;
import com.zalrelia.cngp.message.CngpExitResponse;
import com.zalrelia.cngp.message.CngpLogin;
import com.zalrelia.cngp.message.CngpLoginResponse;
import com.zalrelia.cngp.message.CngpPacket;
import com.zalrelia.cngp.CngpStatus;
import com.zalrelia.cngp.message.CngpSubmit;
import com.zalrelia.util.address.AddressCodec;

/**
 * The class to deal with CNGP session authentication.
 */
public final class CNGPSession extends PacketSession {

    /**
     * The authenticator used by this session.
     */
    private SmgpAuthenticator authenticator;
    /**
     * The prefix of addresses in the session.
     */
    private String prefix;
    /**
     * The default value of service code in the session.
     */
    private String serviceCode;
    /**
     * The enterprise code for the session.
     */
    private String enterpriseCode;

    /**
     * Constructs a session with specified name and type.
     *
     * @param name the name of the session
     * @param type the type of the session
     */
    public CNGPSession(String name, String type) {
        // Every session gets its own new CngpConnection instance.
        super(name, type, new CngpConnection());
    }

    /**
     * Runs the parent cleanup first, then drops the authenticator and profile values. login and
     * accept dereference the authenticator, so they cannot run after this.
     */
    @Override
    public void finalize() {
        super.finalize();
        this.authenticator = null;
        this.prefix = null;
        this.serviceCode = null;
        this.enterpriseCode = null;
    }

    /**
     * Loads user profiles.
     *
     * @return <code>true</code> if succeed
     */
    public boolean loadUserProfiles() {
        // The cast requires a SmgpAuthenticator; any other type throws ClassCastException, while
        // null is handled below.
        this.authenticator = (SmgpAuthenticator) this.getAuthenticator();
        // A missing authenticator leaves every profile field unset and fails the load.
        if (this.authenticator == null) {
            Logger.log("CNGPSession(" + this.getName()
                    + ").loadUserProfiles : "
                    + "fail to get authenticate !", 36028797287399424L);
            return false;
        } else {
            // The enterprise code is the only required profile value. It later becomes the spId of
            // submit packets in applyUserData.
            this.enterpriseCode =
                this.authenticator.getValue("\\enterprise_code", null);

            // On this failure the authenticator field is already assigned, but the service code
            // and prefix keep their earlier values.
            if (this.enterpriseCode == null
                    || this.enterpriseCode.length() <= 0) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").loadUserProfiles : "
                        + "invalid enterprise code !", 36028797287399424L);
                return false;
            }

            // The service code and prefix are optional. A null service code makes applyUserData
            // leave srcTermId untouched, and a null prefix is passed as is to AddressCodec.
            this.serviceCode =
                this.authenticator.getValue("\\service_code", null);
            this.prefix =
                this.authenticator.getValue("\\prefix", null);
            return true;
        }
    }

    /**
     * Whether a packet may be sent is decided only by its command id, through CngpCommands,
     * regardless of the session role.
     */
    @Override
    public boolean isSendable(Packet packet) {
        return CngpCommands.isSendable(packet.commandId);
    }

    @Override
    public boolean isReceivable(Packet packet) {
        return CngpCommands.isReceivable(packet.commandId);
    }

    /**
     * Claims a fixed set of six command ids, including 2 and 3, the submit and deliver packets
     * that preprocess and postprocess rewrite. Any other id is not handled here.
     */
    @Override
    public boolean isHandled(Packet packet) {
        switch (packet.commandId) {
            case -2147483646 :
            case -2147483645 :
            case -2147483643 :
            case 2 :
            case 3 :
            case 5 :
                return true;

            default :
                return false;
        }
    }

    /**
     * True only for ids 6 and -2147483642, the same pair that logout treats as the exit request
     * and the exit response.
     */
    @Override
    public boolean isSupported(Packet packet) {
        if (packet.commandId == 6
                || packet.commandId == -2147483642) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the two ids 4 and -2147483644. Every other id returns false.
     */
    @Override
    public boolean isAcceptable(Packet packet) {
        if (packet.commandId == 4
                || packet.commandId == -2147483644) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isExportable(Packet packet) {
        // Checks the command against the command set of this session's own role. isImportable
        // checks the mirrored set instead.
        return isPacketTypeFor(getType(), packet.commandId);
    }

    @Override
    public boolean isImportable(Packet packet) {
        // Mirrors isPacketTypeFor: a client role accepts the server command set of the same kind
        // and a server role the client set. For example, "session.client.receiver" checks
        // isServerReceiverCommand. An unknown type imports nothing.
        String sessionType = getType();
        int commandId = packet.commandId;
        String role = sessionType;
        if (role.equals("session.client.transmitter")) {
            return CngpCommands.isServerTransmitterCommand(commandId);
        } else if (role.equals("session.client.receiver")) {
            return CngpCommands.isServerReceiverCommand(commandId);
        } else if (role.equals("session.client.transceiver")) {
            return CngpCommands.isServerTransceiverCommand(commandId);
        } else if (role.equals("session.server.transmitter")) {
            return CngpCommands.isClientTransmitterCommand(commandId);
        } else if (role.equals("session.server.receiver")) {
            return CngpCommands.isClientReceiverCommand(commandId);
        } else if (role.equals("session.server.transceiver")) {
            return CngpCommands.isClientTransceiverCommand(commandId);
        } else {
            return false;
        }
    }

    /*
     * -------------------------------------------------
     *      methods inherited from PacketSession
     * -------------------------------------------------
     */

    @Override
    protected boolean preprocess(Packet packet) {
        switch (packet.commandId) {
            case 2 :
            {
                // The fields are copied to locals once, so the submit branch uses one consistent
                // set of values.
                String prefix = this.prefix;
                String serviceCode = this.serviceCode;
                String enterpriseCode = this.enterpriseCode;
                CngpSubmit submit = (CngpSubmit) packet;
                // The profile codes are applied before the address encoding, so a replaced spId
                // and srcTermId are in place first. The encoding only touches the destination
                // list.
                applyUserData(serviceCode, enterpriseCode, submit);
                // Destination numbers are encoded with the profile prefix. postprocess decodes
                // source numbers with the same prefix.
                submit.destTermIds =
                    AddressCodec.encode(prefix, submit.destTermIds);
                // content in format 8 is converted to gb2312 (format 15)
                if (submit.msgFmt ==
                        8) {
                    submit.msgFmt =
                        15;
                    // Null or empty content is not converted, but the format is still switched to
                    // 15.
                    if (submit.msgContent != null && submit.msgContent.length > 0) {
                        submit.msgContent =
                            Unicoder.decodeUnicode(submit.msgContent, "gb2312");
                        // msgLength is recomputed from the converted byte count so it matches the
                        // new content. A null result from the conversion gives a length of 0.
                        submit.msgLength =
                            submit.msgContent != null ? submit.msgContent.length : 0;
                    }
                }
                break;
            }

            // Deliver packets get no profile codes. Only their single destination number is
            // prefixed and their content converted, as for submit.
            case 3 :
            {
                String prefix = this.prefix;
                CngpDeliver deliver = (CngpDeliver) packet;
                deliver.destTermId = AddressCodec.encode(prefix, deliver.destTermId);
                if (deliver.msgFmt ==
                        8) {
                    deliver.msgFmt =
                        15;
                    if (deliver.msgContent != null && deliver.msgContent.length > 0) {
                        deliver.msgContent =
                            Unicoder.decodeUnicode(deliver.msgContent, "gb2312");
                        deliver.msgLength =
                            deliver.msgContent != null ? deliver.msgContent.length : 0;
                    }
                }
                break;
            }

            default :
                break;
        }

        // The parent preprocessing sees the already rewritten packet, and its result is what this
        // method returns.
        return super.preprocess(packet);
    }

    @Override
    protected boolean postprocess(Packet packet) {
        switch (packet.commandId) {
            case 2 :
            {
                String prefix = this.prefix;
                String serviceCode = this.serviceCode;
                String enterpriseCode = this.enterpriseCode;
                CngpSubmit submit = (CngpSubmit) packet;
                // applyUserData runs here too, so a received submit also has its spId and
                // srcTermId replaced by the profile values before the source number is decoded.
                applyUserData(serviceCode, enterpriseCode, submit);
                // Reverses the prefix encoding on the source number with the same prefix that
                // preprocess uses for destinations.
                submit.srcTermId =
                    AddressCodec.decode(prefix, submit.srcTermId);
                // gb2312 content (format 15) is converted back to format 8
                if (submit.msgFmt ==
                        15) {
                    submit.msgFmt =
                        8;
                    if (submit.msgContent != null && submit.msgContent.length > 0) {
                        submit.msgContent =
                            Unicoder.encodeUnicode(submit.msgContent, "gb2312");
                        // As in preprocess, the length follows the byte count after the content is
                        // converted back, or 0 if the conversion returns null.
                        submit.msgLength =
                            submit.msgContent != null ? submit.msgContent.length : 0;
                    }
                }
                break;
            }

            case 3 :
            {
                String prefix = this.prefix;
                CngpDeliver deliver = (CngpDeliver) packet;
                // For deliver packets only the source number is decoded. The destination keeps
                // whatever form it arrived in.
                deliver.srcTermId = AddressCodec.decode(prefix, deliver.srcTermId);
                if (deliver.msgFmt ==
                        15) {
                    deliver.msgFmt =
                        8;
                    if (deliver.msgContent != null && deliver.msgContent.length > 0) {
                        deliver.msgContent =
                            Unicoder.encodeUnicode(deliver.msgContent, "gb2312");
                        deliver.msgLength =
                            deliver.msgContent != null ? deliver.msgContent.length : 0;
                    }
                }
                break;
            }

            default :
                break;
        }

        return super.postprocess(packet);
    }

    @Override
    public boolean login() {
        // The same Codec instance supplies the timestamp and is passed to computeAuthenticator, so
        // both come from one date-time reading. The authenticator call sits outside the try, so
        // loadUserProfiles must have succeeded first.
        Codec codec = new Codec();
        CngpLogin login = new CngpLogin();
        // Version 16 is the only version that accept on the server side takes without an error
        // status.
        login.version = 16;
        login.timestamp =
            Codec.toTimestamp(codec.getDateTime());
        login.clientId =
            this.authenticator.getValue("\\account", null);
        login.authenticatorClient =
            this.authenticator.computeAuthenticator(codec);
        // Maps the role suffix to a login mode: transmitter gives 0, receiver gives 1, transceiver
        // gives 2. For example, "session.server.transceiver" gives 2. accept maps these modes back
        // to the same three roles.
        if (this.getType().
                endsWith("transmitter")) {
            login.loginMode = 0;
        } else if (this.getType().
                   endsWith("receiver")
                && !this.getType().endsWith("transceiver")) {
            login.loginMode = 1;
        } else if (this.getType().
                   endsWith("transceiver")) {
            login.loginMode = 2;
        } else {
            Logger.log("CNGPSession(" + this.getName()
                    + ").login : "
                    + "invalid type of session !",
                    36028797287399424L);
            return false;
        }
        // When the session builds only when data is available, the login always carries sequence
        // 1. Otherwise it takes the session's current sequence. The reply must echo this value.
        login.sequence = this.isBuildWhenDataAvailable()
                    ? 1
                    : this.getSequence();

        // Invalid fields (as judged by CngpLogin.isValid) stop the login before anything is
        // written.
        if (!login.isValid()) {
            Logger.log("CNGPSession(" + this.getName()
                    + ").login : "
                    + "invalid CNGP connect !", 36028797287399424L);
            return false;
        }

        // The handshake is one write followed by one read of the next packet from the connection,
        // taken as the reply.
        try {
            ((CngpConnection) this.getConnector()).write(login);
            CngpPacket response =
                (CngpPacket) ((CngpConnection) this.getConnector()).read();
            if (response == null) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").login : "
                        + "fail to read packet !", 36028797287399424L);
                return false;
            } else if (response.commandId
                    != -2147483647) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").login : "
                        + "invalid login response packet !",
                        36028797287399424L);
                return false;
            } else if (response.sequence != login.sequence) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").login : "
                        + "sequence is not according to previous !",
                        36028797287399424L);
                return false;
            } else {
                CngpLoginResponse loginResponse = (CngpLoginResponse) response;
                // A nonzero status is logged with the CngpStatus description and fails the login.
                // Only status 0 marks the session authenticated.
                if (loginResponse.status != 0) {
                    Logger.log("CNGPSession(" + this.getName()
                            + ").login : "
                            +
                            CngpStatus.describe(loginResponse.status) + " !",
                            36028797287399424L);
                    return false;
                } else {
                    this.setAuthenticated(true);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.log("CNGPSession(" + this.getName()
                    + ").login : " + e.getMessage(),
                    36028797287399424L);
            Logger.log("CNGPSession(" + this.getName()
                    + ").login : "
                    + "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    @Override
    public boolean accept() {
        try {
            CngpPacket request =
                (CngpPacket) ((CngpConnection) this.getConnector()).read();
            // Server side: the first packet read must be a login request, command id 1.
            if (request == null) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").accept : "
                        + "fail to read packet !", 36028797287399424L);
                return false;
            } else if (request.commandId
                    != 1) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").accept : "
                        + "invalid login packet !", 36028797287399424L);
                return false;
            } else {
                // A peer sequence other than 1 is accepted, but the session's own sequence is
                // moved one past it. For example, a peer sequence of 16 sets the sequence to 17.
                if (request.sequence
                        != 1) {
                    Logger.log("CNGPSession(" + this.getName()
                        + ").accept : "
                            + "sequence starts at 0x"
                            +
                            Hex.toHex(request.sequence),
                    9007199523176448L);
                    this.setSequence(request.sequence + 1);
                }

                CngpLogin login = (CngpLogin) request;
                // The login mode overwrites the session type given at construction. The limit
                // check below and the later role checks all use the new type.
                switch (login.loginMode) {
                    case 0 :
                        this.setType(
                        "session.server.transmitter");
                        break;
                    case 1 :
                        this.setType(
                        "session.server.receiver");
                        break;
                    case 2 :
                        this.setType(
                        "session.server.transceiver");
                        break;
                    default :
                        Logger.log("CNGPSession(" + this.getName()
                                + ").accept : "
                                + "invalid login_mode("
                                +
                                login.loginMode + ") !",
                                36028797287399424L);
                        return false;
                }

                // The codec is loaded with the client's timestamp, so the server computes the
                // authenticator over the same time value the client used.
                Codec codec = new Codec();
                codec.setTimestamp(login.timestamp);
                // The response echoes the request's sequence, and it starts with status 0.
                CngpLoginResponse response =
                    new CngpLoginResponse(request.sequence);
                response.status = 0;
                response.authenticatorServer =
                    this.authenticator.computeAuthenticator(codec);

                // Checks run in a fixed order (account, then authenticator, then version), and
                // only the first failure sets the status: 49, 21 or 22 respectively. Later checks
                // are skipped.
                if (!Strings.isEqual(
                        login.clientId,
                        this.authenticator.getValue("\\account", null),
                        false)) {
                    response.status =
                        49;
                } else if (!Strings.isEqual(login.authenticatorClient,
                               response.authenticatorServer, false)) {
                    response.status =
                        21;
                } else if (login.version != 16) {
                    response.status =
                        22;
                } else {
                    // The session-limit check applies only when the owner is a ManagerGateway.
                    // When hasSessionWithinLimit returns true, the status becomes 2 and the login
                    // is refused.
                    if (this.getOwner() instanceof ManagerGateway) {
                        response.status =
                            ((ManagerGateway) this.getOwner()).
                                hasSessionWithinLimit(this.getSlot(),
                                    this.getType()) ?
                                    2 : 0;
                    }
                }
                ((CngpConnection) this.getConnector()).write(response);
                // The response has already been written whatever the status, so the peer learns of
                // a rejection before this method returns false.
                if (response.status != 0) {
                    Logger.log("CNGPSession(" + this.getName()
                            + ").accept : "
                            + "invalid status(" + response.status + ") !",
                            36028797287399424L);
                    return false;
                } else {
                    this.setAuthenticated(true);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.log("CNGPSession(" + this.getName()
                    + ").accept : " + e.getMessage(),
                    36028797287399424L);
            Logger.log("CNGPSession(" + this.getName()
                    + ").accept : "
                    + "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    @Override
    public boolean logout() {
        // The exit request reuses the session's current sequence without advancing it.
        CngpExit exit = new CngpExit();
        exit.sequence = this.getSequence();

        try {
            ((CngpConnection) this.getConnector()).write(exit);
            CngpPacket response =
                (CngpPacket) ((CngpConnection) this.getConnector()).read();
            if (response == null) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").logout : "
                        + "fail to read packet !", 36028797287399424L);
                return false;
            } else if (response.commandId
                    == 6) {
                // the peer asked to exit as well, so it gets an exit response
                Logger.log("CNGPSession(" + this.getName()
                        + ").logout : "
                        + "exit request was received !",
                        4503599895805952L);
                // The exit response echoes the peer's sequence, and this path still ends as a
                // successful logout.
                CngpExitResponse exitResponse =
                    new CngpExitResponse(response.sequence);
                exitResponse.status = 0;
                ((CngpConnection) this.getConnector()).write(exitResponse);
            } else if (response.commandId
                    != -2147483642) {
                Logger.log("CNGPSession(" + this.getName()
                        + ").logout : "
                        + "invalid exit response packet !",
                        36028797287399424L);
                return false;
            } else {
                Logger.log("CNGPSession(" + this.getName()
                        + ").logout : "
                        + "exit response was received !",
                        4503599895805952L);
                // A nonzero exit status is only logged. The logout still succeeds.
                if (response.status
                        != 0) {
                    Logger.log("CNGPSession(" + this.getName()
                            + ").logout : "
                            + "invalid status(" + response.status + ") !",
                            36028797287399424L);
                }
            }

            // Both accepted replies (a peer exit request or an exit response) clear the
            // authenticated flag and return true.
            this.setAuthenticated(false);
            return true;
        } catch (Exception e) {
            Logger.log("CNGPSession(" + this.getName()
                    + ").logout : " + e.getMessage(),
                    36028797287399424L);
            Logger.log("CNGPSession(" + this.getName()
                    + ").logout : "
                    + "unexpected exit !", 36028797287399424L);
            return false;
        }
    }

    @Override
    public boolean enquire() {
        // The active test carries timeout -1 and an address with id and sequence -1, tagged with
        // this session's id and type.
        CngpActiveTest activeTest = new CngpActiveTest();
        activeTest.timeout = -1L;
        Address address = new Address();
        address.setId(-1L);
        address.setSequence(-1L);
        address.setSessionId(this.getId());
        address.setSessionType(this.getType());
        address.setFlags(0);
        activeTest.setAddress(address);

        // The active test is queued through submit rather than written directly, and the parent
        // enquire result is returned.
        this.submit(activeTest);
        return super.enquire();
    }

    /**
     * Tests if packet with specified command id is for specified session role.
     *
     * @param role the type of current role
     * @param commandId the command id of packet to test
     * @return <code>true</code> if packet is for specified role
     */
    public static boolean isPacketTypeFor(
        String role, int commandId) {
        // The role must match one of the six type strings exactly. A null role throws
        // NullPointerException, and any other string returns false. isImportable uses the opposite
        // set for each role.
        if (role.equals("session.client.transmitter")) {
            return CngpCommands.isClientTransmitterCommand(commandId);
        } else if (role.equals(
                 "session.client.receiver")) {
            return CngpCommands.isClientReceiverCommand(commandId);
        } else if (role.equals(
                 "session.client.transceiver")) {
            return CngpCommands.isClientTransceiverCommand(commandId);
        } else if (role.equals(
                 "session.server.transmitter")) {
            return CngpCommands.isServerTransmitterCommand(commandId);
        } else if (role.equals(
                 "session.server.receiver")) {
            return CngpCommands.isServerReceiverCommand(commandId);
        } else if (role.equals(
                 "session.server.transceiver")) {
            return CngpCommands.isServerTransceiverCommand(commandId);
        } else {
            return false;
        }
    }

    /**
     * Applies user information to specified CngpSubmit packet.
     *
     * @param serviceCode    the service code
     * @param enterpriseCode the enterprise code
     * @param submit         the packet to apply user information
     */
    private static void applyUserData(
        String serviceCode,
        String enterpriseCode,
        CngpSubmit submit) {

        // spId is replaced only by a non-empty enterprise code. Otherwise the packet keeps its own
        // value.
        if (enterpriseCode != null && enterpriseCode.length() > 0) {
            submit.spId = enterpriseCode;
        }
        // An empty source becomes the service code, and a source already starting with the code
        // stays unchanged. Any other source has its first characters overwritten: code "1065" with
        // source "9999123" yields "1065" plus "123", which is "1065123". A source of length four
        // or less becomes just "1065".
        if (serviceCode != null && serviceCode.length() > 0) {
            String source = submit.srcTermId;
            if (source == null || source.length() <= 0) {
                submit.srcTermId = serviceCode;
            } else if (!source.startsWith(serviceCode)) {
                // the service code replaces the leading part of the number
                submit.srcTermId = serviceCode;
                if (source.length() > serviceCode.length()) {
                    submit.srcTermId += source.substring(
                            serviceCode.length());
                }
            }
        }
    }

}
