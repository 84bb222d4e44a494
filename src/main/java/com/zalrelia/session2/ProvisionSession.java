/*
 * Adapts HTTP sessions to provisioning SOAP requests. loadUserProfiles reads the url, misc id and
 * enterprise code from the authenticator. preprocess and postprocess then write those values into
 * SubscribeServiceReq, UnSubscribeServiceReq and SyncOrderRelationReq bodies as supplier and
 * provider identities before HttpSession's handling. isExportable and isImportable filter command
 * packets by role through ProvisionCommandRoles.
 */
package com.zalrelia.session2;

import com.zalrelia.Logger;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.config.Config;
import com.zalrelia.soap.provision.msmp.IdentityElement;
import com.zalrelia.soap.provision.msmp.ProvisionCommandRoles;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;
import com.zalrelia.net.connector.http.ProvisionConnector;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.command.CommandPacket;
import com.zalrelia.text.TextPayload;

public class ProvisionSession extends HttpSession {
    /**
     * Supplier id written into requests; null when misc_id is not configured.
     */
    private String miscId;
    /**
     * Provider id and request enterprise code; null when enterprise_code is not configured.
     */
    private String enterpriseCode;

    public ProvisionSession(String name, String role) {
        this(name, role, new ProvisionConnector());
    }

    public ProvisionSession(String name, String role, ProvisionConnector connector) {
        super(name, role, connector);
    }

    /**
     * finalize this
     */
    public void finalize() {
        super.finalize();

        this.miscId = null;
        this.enterpriseCode = null;
    }

    /**
     * create handler.
     * 
     * @param config
     *            configuration
     * @return the handler
     */
    public final Authenticator createAuthentication(Config config) {
        return new EncoderCodec(config);
    }

    /**
     * check session is ready for to service
     * 
     * @return true if ready else false
     */
    public final boolean loadUserProfiles() {
        // A missing authenticator is logged, the ids stay unset and the session reports not ready.
        EncoderCodec codec = (EncoderCodec) this.getAuthenticator();
        if (codec == null) {
            Logger.log(new StringBuffer().append("ProvisionSession(").append(this.getName()).append(").loadUserProfiles : ")
                    .append("fail to get authenticate !").toString(), 36028797287399424L);
            return false;
        }

        this.url = codec.getValue("\\url", null);
        codec.getValue("\\.type", null);
        this.miscId = codec.getValue("\\misc_id", null);
        this.enterpriseCode = codec.getValue("\\enterprise_code", null);

        return true;
    }

    /**
     * A command is exported only when isRoleAllowed lists it for this session's own role; other
     * packet types are never exported.
     */
    public final boolean isExportable(Packet packet) {
        if (packet instanceof CommandPacket)
            return isRoleAllowed(getType(), ((CommandPacket) packet).getCommand());

        return false;
    }

    /**
     * Mirrors isExportable: a client role imports what the matching server role may send, and a
     * server role imports the matching client commands. Unknown roles and null or empty commands
     * give false.
     */
    public final boolean isImportable(Packet packet) {
        if (packet instanceof CommandPacket) {
            String role = getType();
            String s = ((CommandPacket) packet).getCommand();
            if (s != null && s.length() > 0) {
                if (role.equals("session.client.transmitter")) {
                    return ProvisionCommandRoles.isServerTransmitterCommand(s);
                } else if (role.equals("session.client.receiver")) {
                    return ProvisionCommandRoles.isServerReceiverCommand(s);
                } else if (role.equals("session.client.transceiver")) {
                    return ProvisionCommandRoles.isServerTransceiverCommand(s);
                } else if (role.equals("session.server.transmitter")) {
                    return ProvisionCommandRoles.isClientTransmitterCommand(s);
                } else if (role.equals("session.server.receiver")) {
                    return ProvisionCommandRoles.isClientReceiverCommand(s);
                } else if (role.equals("session.server.transceiver")) {
                    return ProvisionCommandRoles.isClientTransceiverCommand(s);
                }

                return false;
            }

            return false;
        }

        return false;
    }

    /**
     * Used for subscribe and unsubscribe requests. Each identity is touched only when its value is
     * configured: the provider gets the enterprise code and type 400, the request gets the same
     * enterprise code, and the supplier gets the misc id and type 0.
     */
    private void applySubscribeParams(ProvisionRequest request) {
        if (this.enterpriseCode != null && this.enterpriseCode.length() > 0) {
            IdentityElement element = request.getProvider();

            // always overwrite the provider id
            element.setId(this.enterpriseCode);
            element.setType(400);
            request.setEnterpriseCode(this.enterpriseCode);
        }

        if (this.miscId != null && this.miscId.length() > 0) {
            IdentityElement element = request.getSupplier();

            // always overwrite the supplier id
            element.setId(this.miscId);
            element.setType(0);
        }
    }

    /**
     * Unlike applySubscribeParams, the provider always ends with type 400. When no enterprise code
     * is configured, its id is kept or repaired instead of overwritten.
     */
    private void applySyncParams(ProvisionRequest request) {
        if (this.miscId != null && this.miscId.length() > 0) {
            IdentityElement element = request.getSupplier();

            // always overwrite the supplier id
            element.setId(this.miscId);
            element.setType(0);
        }

        IdentityElement element = request.getProvider();

        if (this.enterpriseCode != null && this.enterpriseCode.length() > 0) {
            // always overwrite the provider id
            element.setId(this.enterpriseCode);

            request.setEnterpriseCode(this.enterpriseCode);
        } else {
            String service = element.getId();
            // With no enterprise code configured, a provider id that is not exactly 6 characters
            // is replaced by the request's enterprise code when one is set. For example, "12345"
            // with "900001" becomes "900001", while "123456" or a null id stays.
            if (service != null && service.length() != 6) {
                String media = request.getEnterpriseCode();
                if (media != null && media.length() > 0) {
                    // replace an id that is not 6 characters long
                    element.setId(media);
                }
            }
        }

        // The type is set on every pass, even when no id was changed.
        element.setType(400);
    }

    public boolean preprocess(Packet packet) {
        // Only text payloads carrying a ProvisionRequest are rewritten; any other packet goes
        // straight to HttpSession.
        if (packet instanceof TextPayload && ((TextPayload) packet).getBody() instanceof ProvisionRequest) {
            ProvisionRequest request = (ProvisionRequest) ((TextPayload) packet).getBody();
            // Requests without a provisioning body (an empty post) pass unchanged.
            if (request.isMessage("SubscribeServiceReq") || request.isMessage("UnSubscribeServiceReq")) {
                // apply configured the provider id if had
                this.applySubscribeParams(request);
            } else if (request.isMessage("SyncOrderRelationReq")) {
                // apply configured the provider id and misc id if had
                this.applySyncParams(request);
            }
        }

        return super.preprocess(packet);
    }

    /**
     * Applies the same rewriting as preprocess, so the configured ids replace whatever the other
     * side sent.
     */
    public boolean postprocess(Packet packet) {
        if (packet instanceof TextPayload && ((TextPayload) packet).getBody() instanceof ProvisionRequest) {
            ProvisionRequest request = (ProvisionRequest) ((TextPayload) packet).getBody();
            if (request.isMessage("SubscribeServiceReq") || request.isMessage("UnSubscribeServiceReq")) {
                // apply configured the provider id if had
                this.applySubscribeParams(request);
            } else if (request.isMessage("SyncOrderRelationReq")) {
                // apply configured the provider id and misc id if had
                this.applySyncParams(request);
            }
        }

        return super.postprocess(packet);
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
        // ProvisionCommandRoles decides for that same role.
        if (id != null && id.length() > 0) {
            if (role.equals("session.client.transmitter")) {
                return ProvisionCommandRoles.isClientTransmitterCommand(id);
            } else if (role.equals("session.client.receiver")) {
                return ProvisionCommandRoles.isClientReceiverCommand(id);
            } else if (role.equals("session.client.transceiver")) {
                return ProvisionCommandRoles.isClientTransceiverCommand(id);
            } else if (role.equals("session.server.transmitter")) {
                return ProvisionCommandRoles.isServerTransmitterCommand(id);
            } else if (role.equals("session.server.receiver")) {
                return ProvisionCommandRoles.isServerReceiverCommand(id);
            } else if (role.equals("session.server.transceiver")) {
                return ProvisionCommandRoles.isServerTransceiverCommand(id);
            }

            return false;
        }

        return false;
    }
}
