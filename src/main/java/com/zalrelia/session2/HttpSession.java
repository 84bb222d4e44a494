package com.zalrelia.session2;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil2;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.session.PacketSession;
import com.zalrelia.session.SynchronizeSession;
import com.zalrelia.config.Config;
import com.zalrelia.net.connector.http.HttpConnector;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.http.HttpPacketTypes;
import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.meta.ResponseMeta;

import java.io.File;

/**
 * Base HTTP session. A client role sends requests and receives responses; a server role does the
 * reverse. Subclasses pair their own authenticator with their own loadUserProfiles cast.
 */
public class HttpSession extends PacketSession {
    protected String url;

    /** the synchronous transactor keeps the connection for the next exchange ("keep") */
    private boolean keepAlive;

    public HttpSession(String name, String role) {
        this(name, role, new HttpConnector());
    }

    public HttpSession(String name, String role, HttpConnector connector) {
        super(name, role, connector);
    }

    /**
     * finalize this
     */
    public void finalize() {
        super.finalize();

        this.url = null;
    }

    /**
     * create handler.
     * 
     * @param config
     *            configuration
     * @return the handler
     */
    public Authenticator createAuthentication(Config config) {
        return new EncoderCodec(config);
    }

    /**
     * check session is ready for to service
     * 
     * @return true if ready else false
     */
    public boolean loadUserProfiles() {
        // The cast relies on createAuthentication returning an EncoderCodec; a subclass overriding one
        // must override the other.
        EncoderCodec codec = (EncoderCodec) this.getAuthenticator();
        if (codec == null) {
            Logger.log(new StringBuffer().append("HTTPSession(").append(this.getName()).append(").loadUserProfiles : ")
                    .append("fail to get authenticate !").toString(), 36028797287399424L);
            return false;
        }

        this.url = codec.getValue("\\url", null);
        codec.getValue("\\.type", null);

        return true;
    }

    /** prepare for initial process */
    protected boolean prepare(Config config, File temp) {
        this.keepAlive = config.getBoolean("\\.keep", false);
        // Only values above 0x0800 (2048) change the connector's limit. The default -1 and smaller
        // values leave it as it is.
        int length = config.getInt("\\packet.max", -1);
        if (length > 0x0800) {
            HttpConnector conn = (HttpConnector) this.getConnector();
            conn.setMaxPacketLength(length);
        }

        return super.prepare(config, temp);
    }

    public final boolean isSendable(Packet packet) {
        if (HttpPacketTypes.isRequest(packet.commandId)) {
            return true;
        }

        return false;
    }

    public final boolean isReceivable(Packet packet) {
        if (HttpPacketTypes.isResponse(packet.commandId)) {
            return true;
        }

        return false;
    }

    public final boolean isHandled(Packet packet) {
        switch (packet.commandId) {
        case 1:
        case 3: {
            return true;
        }
        }

        return false;
    }

    public final boolean isSupported(Packet packet) {
        return false;
    }

    public final boolean isAcceptable(Packet packet) {
        return false;
    }

    public boolean isExportable(Packet packet) {
        String role = this.getType();
        int type = packet.commandId;

        // Roles are matched by prefix, so every "session.client..." or "session.server..." variant
        // counts.
        if (role.startsWith("session.client")) {
            return HttpPacketTypes.isRequest(type);
        } else if (role.startsWith("session.server")) {
            return HttpPacketTypes.isResponse(type);
        }

        return false;
    }

    public boolean isImportable(Packet packet) {
        String role = this.getType();
        int type = packet.commandId;

        if (role.startsWith("session.client")) {
            return HttpPacketTypes.isResponse(type);
        } else if (role.startsWith("session.server")) {
            return HttpPacketTypes.isRequest(type);
        }

        return false;
    }

    public boolean preprocess(Packet packet) {
        if (packet instanceof RequestMessage) {
            String url = ((RequestMessage) packet).getUri();
            // A request without a URL gets the one configured in loadUserProfiles.
            if (url == null || url.length() <= 0) {
                ((RequestMessage) packet).setUri(this.url);
            }
        }

        // Every packet reaching this point is cast to ResponseMeta without a check, so it must
        // implement it. With a synchronous transactor that does not keep the connection,
        // "Connection: close" is set. The Date header is rewritten on every pass.
        if (this.getTransactor() instanceof SynchronizeSession && !this.keepAlive) {
            ((ResponseMeta) packet).setHeader("Connection", "close");
        }

        ((ResponseMeta) packet).setHeader("Date", TimeUtil2.formatHttpDate(System.currentTimeMillis()));

        return super.preprocess(packet);
    }

    /**
     * Applies the same URL, Connection and Date steps as preprocess, for the other direction.
     */
    public boolean postprocess(Packet packet) {
        if (packet instanceof RequestMessage) {
            String url = ((RequestMessage) packet).getUri();
            if (url == null || url.length() <= 0) {
                ((RequestMessage) packet).setUri(this.url);
            }
        }

        if (this.getTransactor() instanceof SynchronizeSession && !this.keepAlive) {
            ((ResponseMeta) packet).setHeader("Connection", "close");
        }

        ((ResponseMeta) packet).setHeader("Date", TimeUtil2.formatHttpDate(System.currentTimeMillis()));

        return super.postprocess(packet);
    }

    /** accept */
    public final boolean accept() {
        // No credentials are checked here; opening or logging in marks the session authenticated,
        // and logging out clears it.
        this.setAuthenticated(true);

        return true;
    }

    /** login */
    public final boolean login() {
        this.setAuthenticated(true);

        return true;
    }

    /** logout */
    public final boolean logout() {
        this.setAuthenticated(false);

        return true;
    }
}
