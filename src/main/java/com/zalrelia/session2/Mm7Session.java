/*
 * Adapts HTTP sessions to MM7 SOAP requests. loadUserProfiles must run first: it reads the url,
 * version, account, server id, enterprise code and service code from the authenticator, and it
 * builds the Basic token that the later steps use. Both passes stamp Mm7Request packets with SOAP
 * headers, account fields and a service-code-prefixed transaction id. preprocess also sets the
 * charset and adds Authorization, while postprocess removes Authorization. Both passes then hand
 * the packet to HttpSession. isExportable and isImportable filter command packets by session role
 * through Mm7CommandRoles.
 */
package com.zalrelia.session2;

import com.zalrelia.Logger;
import com.zalrelia.codec.Base64;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.model.Message;
import com.zalrelia.protocol.mm7.Mm7CommandRoles;
import com.zalrelia.protocol.mm7.Mm7Message;
import com.zalrelia.protocol.mm7.Mm7ServerNotice;
import com.zalrelia.protocol.mm7.Mm7ServerRequest;
import com.zalrelia.net.connector.http.Mm7Connector;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.command.CommandPacket;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

import java.io.File;

public class Mm7Session extends HttpSession {
    /**
     * Each of these is set from the authenticator in loadUserProfiles and is null when its key is
     * missing.
     */
    private String version;
    private String account;
    private String serverId;
    private String enterpriseCode;
    private String serviceCode;
    /**
     * Base64 of "account:password". preprocess sends it after "Basic ", and postprocess strips
     * Authorization whenever it is non-empty.
     */
    private String authToken;

    /**
     * Protected so that Mm7CharsetSession can set its own default before prepare here runs; null
     * or empty counts as unset.
     */
    protected String charset;

    public Mm7Session(String name, String role) {
        super(name, role, new Mm7Connector());
    }

    /**
     * Lets subclasses such as Mm7CharsetSession supply their own Mm7Connector in place of the
     * default one.
     */
    public Mm7Session(String name, String role, Mm7Connector connector) {
        super(name, role, connector);
    }

    public void finalize() {
        super.finalize();

        this.charset = null;
        this.version = null;
        this.account = null;
        this.serverId = null;
        this.enterpriseCode = null;
        this.serviceCode = null;
        this.authToken = null;
    }

    /**
     * Final, so the EncoderCodec cast in loadUserProfiles holds for every subclass.
     */
    public final Authenticator createAuthentication(Config config) {
        return new EncoderCodec(config);
    }

    /**
     * check this was ready.
     * 
     * @return true if this was yet, otherwise false
     */
    public final boolean loadUserProfiles() {
        // Without an authenticator nothing is loaded, the failure is logged and the session
        // reports not ready.
        EncoderCodec codec = (EncoderCodec) this.getAuthenticator();
        if (codec == null) {
            Logger.log(new StringBuffer().append("MM7Session(").append(this.getName()).append(").loadUserProfiles : ")
                    .append("fail to get authenticate !").toString(), 36028797287399424L);
            return false;
        }

        this.url = codec.getValue("\\url", null);
        codec.getValue("\\.type", null);
        this.version = codec.getValue("\\version", null);
        this.account = codec.getValue("\\account", null);
        this.serverId = codec.getValue("\\server_id", null);
        this.enterpriseCode = codec.getValue("\\enterprise_code", null);
        this.serviceCode = codec.getValue("\\service_code", null);

        StringBuffer buffer = new StringBuffer();
        String value;
        // The token is built even when the account or password is missing: account "ab" with
        // password "pw" gives "ab:pw", no account gives ":pw", and neither gives ":" before
        // encoding.
        if ((value = codec.getValue("\\account", null)) != null && value.length() > 0) {
            buffer.append(value);
        }

        buffer.append(':');

        if ((value = codec.getValue("\\password", null)) != null && value.length() > 0) {
            buffer.append(value);
        }

        // encode to http basic.
        value = buffer.toString();
        // The token is stored once here, so a later change to the account or password takes effect
        // only when loadUserProfiles runs again.
        this.authToken = Base64.encode(value.getBytes());

        return true;
    }

    /**
     * A command is exported only when isRoleAllowed lists it for this session's own role; packets
     * that are not CommandPackets are never exported.
     */
    public final boolean isExportable(Packet packet) {
        if (packet instanceof CommandPacket)
            return isRoleAllowed(getType(), ((CommandPacket) packet).getCommand());

        return false;
    }

    /**
     * Mirrors isExportable: a session imports what the opposite side may send. A client
     * transmitter accepts server-transmitter commands, and a server receiver accepts
     * client-receiver commands. Any role outside the six exact strings, or a null or empty
     * command, yields false.
     */
    public final boolean isImportable(Packet packet) {
        if (packet instanceof CommandPacket) {
            String role = this.getType();
            String s = ((CommandPacket) packet).getCommand();
            if (s != null && s.length() > 0) {
                if (role.equals("session.client.transmitter")) {
                    return Mm7CommandRoles.isServerTransmitterCommand(s);
                } else if (role.equals("session.client.receiver")) {
                    return Mm7CommandRoles.isServerReceiverCommand(s);
                } else if (role.equals("session.client.transceiver")) {
                    return Mm7CommandRoles.isServerTransceiverCommand(s);
                } else if (role.equals("session.server.transmitter")) {
                    return Mm7CommandRoles.isClientTransmitterCommand(s);
                } else if (role.equals("session.server.receiver")) {
                    return Mm7CommandRoles.isClientReceiverCommand(s);
                } else if (role.equals("session.server.transceiver")) {
                    return Mm7CommandRoles.isClientTransceiverCommand(s);
                }

                return false;
            }

            return false;
        }

        return false;
    }

    /** prepare for initial process */
    protected boolean prepare(Config config, File temp) {
        // The "utf8" default applies only when no charset was set earlier. It is set before
        // HttpSession's prepare reads the keep and packet.max settings.
        if (this.charset == null || this.charset.length() <= 0) {
            this.charset = config.getString("\\charset", "utf8");
        }

        return super.prepare(config, temp);
    }

    /**
     * Shared by both passes: SOAPAction is always a pair of double quotes, and the configured
     * version fills only a missing or empty one.
     */
    private void addSoapHeaders(Mm7Request pdu) {
        // empty SOAPAction
        pdu.setHeader("SOAPAction", "\"\"");

        // configured version when none is set
        String version = pdu.getVersion();
        if (version == null || version.length() <= 0)
            pdu.setVersion(this.version);
    }

    /**
     * A configured enterprise code overwrites the message's own. The server id goes only into
     * Mm7ServerRequest and Mm7ServerNotice bodies; other message types keep theirs.
     */
    private void applyAccountInfo(Mm7Message message) {
        if (this.enterpriseCode != null && this.enterpriseCode.length() > 0)
            message.setEnterpriseCode(this.enterpriseCode);

        if (this.serverId != null && this.serverId.length() > 0) {
            if (message instanceof Mm7ServerRequest)
                ((Mm7ServerRequest) message).setServerId(this.serverId);
            else if (message instanceof Mm7ServerNotice)
                ((Mm7ServerNotice) message).setServerId(this.serverId);
        }
    }

    /**
     * sets the configured service code on the message
     */
    protected void applyServiceCode(Mm7Message message) {
        // When a code is configured, it overwrites whatever the message carries;
        // ShortServiceCodeSession replaces this rule.
        if (this.serviceCode != null && this.serviceCode.length() > 0) {
            message.setServiceCode(this.serviceCode);
        }
    }

    /**
     * ensure the transaction identifier starts with the service code.
     */
    private void ensureServiceCode(Mm7EnvelopeBase message) {
        // A transaction id that does not start with the configured service code gets the code in
        // front. With code "S1", id "X9" becomes "S1X9" and "S1-7" stays. This uses the configured
        // code even when applyServiceCode is overridden.
        if (this.serviceCode != null && this.serviceCode.length() > 0) {
            String code = message.getTransactionId();
            // A null or empty id becomes the code alone, e.g. "S1".
            if (code != null && code.length() > 0) {
                if (!code.startsWith(serviceCode))
                    message.setTransactionId(this.serviceCode + code);
            } else
                message.setTransactionId(this.serviceCode);
        }
    }

    /**
     * Final, so subclasses can change behaviour only through applyServiceCode and prepare. The
     * order is charset, SOAP headers, account fields, Authorization, service code, transaction id,
     * then HttpSession's URI, Connection and Date handling. Packets that are not Mm7Request skip
     * straight to that last step.
     */
    public final boolean preprocess(Packet packet) {
        if (packet instanceof Mm7Request) {
            Mm7Request pdu = (Mm7Request) packet;

            if (this.charset != null && this.charset.length() > 0) {
                pdu.setCharset(this.charset);
            }

            this.addSoapHeaders(pdu);

            Message message = pdu.getBody();
            // Bodies that are not Mm7Message get only the charset and SOAP headers.
            if (message instanceof Mm7Message) {
                this.applyAccountInfo((Mm7Message) message);

                // Authorization is sent only when an account is configured. The token comes from
                // loadUserProfiles, so loadUserProfiles must have run first.
                if (this.account != null && this.account.length() > 0) {
                    // have HTTP Basic authentication
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("Basic ");
                    buffer.append(this.authToken);

                    pdu.setHeader("Authorization", buffer.toString());
                }

                this.applyServiceCode((Mm7Message) message);
                // The envelope is cast without a check, so any Mm7Message body needs an
                // Mm7EnvelopeBase envelope.
                this.ensureServiceCode((Mm7EnvelopeBase) pdu.getMessageEnvelope());
            }
        }

        return super.preprocess(packet);
    }

    /**
     * Same steps as preprocess, except that the charset is left as received and Authorization is
     * removed instead of added.
     */
    public final boolean postprocess(Packet packet) {
        if (packet instanceof Mm7Request) {
            Mm7Request pdu = (Mm7Request) packet;

            this.addSoapHeaders(pdu);

            Message message = pdu.getBody();
            if (message instanceof Mm7Message) {
                this.applyAccountInfo((Mm7Message) message);

                // The token is non-empty whenever loadUserProfiles has run, so inbound MM7 messages lose
                // their Authorization header without it being checked.
                if (this.authToken != null && this.authToken.length() > 0) {
                    // erase Authorization header
                    pdu.removeHeader("Authorization");
                }

                this.applyServiceCode((Mm7Message) message);
                this.ensureServiceCode((Mm7EnvelopeBase) pdu.getMessageEnvelope());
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
        // A null or empty id, or a role outside the six known strings, gives false. Otherwise the
        // Mm7CommandRoles list for that same role decides.
        if (id != null && id.length() > 0) {
            if (role.equals("session.client.transmitter")) {
                return Mm7CommandRoles.isClientTransmitterCommand(id);
            } else if (role.equals("session.client.receiver")) {
                return Mm7CommandRoles.isClientReceiverCommand(id);
            } else if (role.equals("session.client.transceiver")) {
                return Mm7CommandRoles.isClientTransceiverCommand(id);
            } else if (role.equals("session.server.transmitter")) {
                return Mm7CommandRoles.isServerTransmitterCommand(id);
            } else if (role.equals("session.server.receiver")) {
                return Mm7CommandRoles.isServerReceiverCommand(id);
            } else if (role.equals("session.server.transceiver")) {
                return Mm7CommandRoles.isServerTransceiverCommand(id);
            }

            return false;
        }

        return false;
    }
}
