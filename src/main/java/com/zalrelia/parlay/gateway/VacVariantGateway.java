package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.auth.VacSessionVariant;
import com.zalrelia.soap.envelope.Vac2Envelope;

import java.io.File;

/**
 * Parlay gateway of the VAC variant dialect (Vac2Envelope, VacSessionVariant); the messages are
 * those of VacGateway.
 */
public final class VacVariantGateway extends VacGateway {

    public VacVariantGateway(String id) {
        super("gateway.parlay.vac.variant", id);
    }

    /**
     * Transmitter and receiver peers get a VacSessionVariant named and homed by the hex id; all
     * other peers are handled by the base gateway.
     */
    public final AuthenticatedSession createSession(int id, String type) {

        String sessionId = getName() + ".session[" + Hex.fromInt(id) + "]";

        if (type.endsWith("transmitter") || type.endsWith("receiver")) {
            VacSessionVariant session = new VacSessionVariant(type, sessionId);
            session.setId(id); session.setDirectory(new File(this.getHome(), Hex.fromInt(id)));

            return session;

        } else return super.createSession(id, type);
    }

    protected final EnvelopeBase createEnvelope() {
        return new Vac2Envelope();
    }
}
