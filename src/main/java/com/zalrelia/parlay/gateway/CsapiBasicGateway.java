package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.auth.CSAPIBasicSession;

import java.io.File;

/**
 * Parlay CSAPI gateway whose sessions authenticate with the plain password (CSAPIBasicSession);
 * the messages are those of SubscriptionAction.
 */
public final class CsapiBasicGateway extends SubscriptionAction {

    public CsapiBasicGateway(String id) {
        super("gateway.parlay.csapi.basic", id);
    }

    /**
     * Transmitter and receiver peers get a CSAPIBasicSession named and homed by the hex id; all
     * other peers are handled by the base gateway.
     */
    public final AuthenticatedSession createSession(int id, String type) {

        String sessionId = getName() + ".session[" + Hex.fromInt(id) + "]";

        if (type.endsWith("transmitter") || type.endsWith("receiver")) {
            CSAPIBasicSession session = new CSAPIBasicSession(type, sessionId);
            session.setId(id); session.setDirectory(new File(this.getHome(), Hex.fromInt(id)));

            return session;

        } else return super.createSession(id, type);
    }
}
