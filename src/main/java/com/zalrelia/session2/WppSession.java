/*
 * Adapts HTTP sessions to the WPP gateway. loadUserProfiles reads the url, domain, notify value,
 * password and enterprise code that both passes use. For WPP_PS gateway requests, preprocess fills
 * in a missing provider id, password and notify value and appends the domain to message ids.
 * postprocess checks the same fields, logs what differs and sets status 401 when configured
 * credentials do not match. Other packets go straight to HttpSession. isExportable and
 * isImportable filter command packets by role through WppCommandRoles.
 */
package com.zalrelia.session2;

import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.config.Config;
import com.zalrelia.model.wpp.PsRequestBody;
import com.zalrelia.model.wpp.WppCommandRoles;
import com.zalrelia.net.connector.http.WppConnector;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.command.CommandPacket;
import com.zalrelia.soap2.GatewayRequest;

public final class WppSession extends HttpSession {
    /**
     * Suffix added to outgoing message ids and checked on inbound ones; a blank value disables
     * both.
     */
    private String domain;
    /**
     * Default notify value for request bodies that need one.
     */
    private String notify;
    /**
     * Fills empty outgoing passwords and is compared in postprocess; when blank, the 401 check
     * accepts any inbound password.
     */
    private String password;
    /**
     * Used as the provider id, and filled and checked the same way as the password.
     */
    private String enterpriseCode;

    public WppSession(String name, String role) {
        super(name, role, new WppConnector());
    }

    /** Finalize. */
    public final void finalize() {
        super.finalize();

        this.domain = null;
        this.notify = null;
        this.password = null;
        this.enterpriseCode = null;
    }

    public final Authenticator createAuthentication(Config config) {
        return new EncoderCodec(config);
    }

    /**
     * check this was ready.
     * 
     * @return true if this was yet, otherwise false
     */
    public final boolean loadUserProfiles() {
        // The cast relies on createAuthentication returning an EncoderCodec. A null authenticator
        // means the session is not ready.
        EncoderCodec codec = (EncoderCodec) this.getAuthenticator();
        if (codec == null) {
            Logger.log(new StringBuffer().append("WPPSession(").append(this.getName()).append(").loadUserProfiles : ")
                    .append("fail to get authenticate !").toString(), 36028797287399424L);
            return false;
        }

        this.url = codec.getValue("\\url", null);
        codec.getValue("\\.type", null);
        this.domain = codec.getValue("\\domain", null);
        this.notify = codec.getValue("\\notify", null);
        this.password = codec.getValue("\\password", null);
        this.enterpriseCode = codec.getValue("\\enterprise_code", null);

        return true;
    }

    /**
     * A command is exported only when isRoleAllowed lists it for this session's own role.
     */
    public final boolean isExportable(Packet packet) {
        if (packet instanceof CommandPacket)
            return isRoleAllowed(getType(), ((CommandPacket) packet).getCommand());

        return false;
    }

    /**
     * Mirrors isExportable: each role imports what the opposite side's matching role may send.
     * Unknown roles, or a null or empty command, give false.
     */
    public final boolean isImportable(Packet packet) {
        if (packet instanceof CommandPacket) {
            String role = getType();
            String command = ((CommandPacket) packet).getCommand();
            if (command != null && command.length() > 0) {
                if (role.equals("session.client.transmitter")) {
                    return WppCommandRoles.isServerTransmitterCommand(command);
                } else if (role.equals("session.client.receiver")) {
                    return WppCommandRoles.isServerReceiverCommand(command);
                } else if (role.equals("session.client.transceiver")) {
                    return WppCommandRoles.isServerTransceiverCommand(command);
                } else if (role.equals("session.server.transmitter")) {
                    return WppCommandRoles.isClientTransmitterCommand(command);
                } else if (role.equals("session.server.receiver")) {
                    return WppCommandRoles.isClientReceiverCommand(command);
                } else if (role.equals("session.server.transceiver")) {
                    return WppCommandRoles.isClientTransceiverCommand(command);
                }

                return false;
            }

            return false;
        }

        return false;
    }

    /**
     * Final. Only WPP_PS gateway requests are changed, and the command name is compared through
     * Strings.isEqual.
     */
    public final boolean preprocess(Packet packet) {
        if (packet instanceof GatewayRequest) {
            String command = ((GatewayRequest) packet).getCommand();
            if (Strings.isEqual(command, "WPP_PS", false)) {
                // The body is cast without a check, so a WPP_PS request must carry a
                // PsRequestBody.
                PsRequestBody body = ((PsRequestBody) ((GatewayRequest) packet).getBody());
                String value;
                // Values already in the body win; the configured provider id and password fill
                // only empty ones, and may themselves be null.
                if ((value = body.getProviderId()) == null || value.length() <= 0)
                    body.setProviderId(this.enterpriseCode);

                if ((value = body.getPassword()) == null || value.length() <= 0)
                    body.setPassword(this.password);

                if (this.notify != null && this.notify.length() > 0) {
                    // Notify is filled only when it is configured, when needsNotify says the body
                    // wants one, and when the body has none.
                    if (body.needsNotify()) {
                        if ((value = body.getNotify()) == null || value.length() <= 0)
                            body.setNotify(this.notify);
                    }
                }

                if (this.domain != null && this.domain.length() > 0) {
                    if ((value = body.getMessageId()) != null && value.length() > 0) {
                        // With domain "gw", id "m1" becomes "m1@gw"; an id already ending in "gw"
                        // is left as is.
                        if (!value.endsWith(this.domain)) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(value).append('@').append(this.domain);
                            body.setMessageId(buffer.toString());
                        }
                    }
                }
            }
        }

        return super.preprocess(packet);
    }

    /**
     * Inbound WPP_PS requests are checked against the configured values. Message id mismatches are
     * only logged, while provider id and password mismatches also mark the packet refused (401).
     */
    public final boolean postprocess(Packet packet) {
        if (packet instanceof GatewayRequest) {
            String command = ((GatewayRequest) packet).getCommand();
            if (Strings.isEqual(command, "WPP_PS", false)) {
                PsRequestBody body = ((PsRequestBody) ((GatewayRequest) packet).getBody());
                String value;
                // A mismatch is only logged here; the status decision comes after all three
                // checks.
                if ((value = body.getProviderId()) != null && value.length() > 0) {
                    if (!Strings.isEqual(value, this.enterpriseCode, true))
                        Logger.log(new StringBuffer().append("WPPSession(").append(this.getName())
                                .append(").postprocess : ").append("invalid provider id(").append(value)
                                .append(") !").toString(), 9007199523176448L);
                } else {
                    // An empty provider id gets its own log line, and it still fails the 401 check
                    // when an id is configured.
                    Logger.log(new StringBuffer().append("WPPSession(").append(this.getName())
                            .append(").postprocess : ").append("fail to get provider id !").toString(),
                            9007199523176448L);
                }

                if ((value = body.getPassword()) != null && value.length() > 0) {
                    if (!Strings.isEqual(value, this.password, true))
                        Logger.log(new StringBuffer().append("WPPSession(").append(this.getName())
                                .append(").postprocess : ").append("invalid password !").toString(),
                                9007199523176448L);
                } else {
                    // As with the provider id, an empty password fails the 401 check whenever a
                    // password is configured.
                    Logger.log(
                            new StringBuffer().append("WPPSession(").append(this.getName()).append(").postprocess : ")
                                    .append("fail to get password !").toString(), 9007199523176448L);
                }

                // Message id suffix mismatches are logged but never refuse the packet.
                if (this.domain != null && this.domain.length() > 0) {
                    if ((value = body.getMessageId()) != null && value.length() > 0) {
                        if (!value.endsWith(this.domain))
                            Logger.log(new StringBuffer().append("WPPSession(").append(this.getName())
                                    .append(").postprocess : ").append("invalid message id(").append(value)
                                    .append(") !").toString(), 9007199523176448L);
                    }
                }

                // Refuses when a configured provider id or password is missing from the body or
                // differs from it. When a value is not configured, any body value passes. The
                // refused request goes on with the status 401, so the gateway answers it with that
                // code and does not take it in.
                if (!isCredentialMatched(body.getProviderId(), this.enterpriseCode)
                        || !isCredentialMatched(body.getPassword(), this.password))
                    packet.status = 401;
            }
        }

        // The status is set before the handoff, so HttpSession's postprocess also runs on refused
        // packets.
        return super.postprocess(packet);
    }

    /**
     * A blank expected value accepts anything. Otherwise the value must be non-empty and equal
     * under Strings.isEqual: with expected "p1", null or "" fails and "p1" passes.
     */
    private static boolean isCredentialMatched(String value, String expected) {
        if (expected == null || expected.length() <= 0)
            return true;

        return value != null && value.length() > 0 && Strings.isEqual(value, expected, true);
    }

    /**
     * check the role to allow to access
     * 
     * @param role
     * @param id
     * @return true if role was matching result of delivery, otherwise false
     */
    public static boolean isRoleAllowed(String role, String id) {
        // A null or empty id, or a role outside the six known strings, gives false. Otherwise
        // WppCommandRoles decides for that same role.
        if (id != null && id.length() > 0) {
            if (role.equals("session.client.transmitter")) {
                return WppCommandRoles.isClientTransmitterCommand(id);
            } else if (role.equals("session.client.receiver")) {
                return WppCommandRoles.isClientReceiverCommand(id);
            } else if (role.equals("session.client.transceiver")) {
                return WppCommandRoles.isClientTransceiverCommand(id);
            } else if (role.equals("session.server.transmitter")) {
                return WppCommandRoles.isServerTransmitterCommand(id);
            } else if (role.equals("session.server.receiver")) {
                return WppCommandRoles.isServerReceiverCommand(id);
            } else if (role.equals("session.server.transceiver")) {
                return WppCommandRoles.isServerTransceiverCommand(id);
            }

            return false;
        }

        return false;
    }
}
