package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.encode.WithdrawSubscriptionEncoder;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.auth.VacSession;
import com.zalrelia.soap.envelope.VacEnvelope;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyRequest;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyResponse;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;

import java.io.File;

/**
 * Parlay gateway of the VAC dialect (VacEnvelope, VacSession): the order relation update notice
 * to the SP and its response.
 */
public class VacGateway extends ParlayGateway {

    public VacGateway(String id) {
        super("gateway.parlay.vac", id);
    }

    /**
     * A VAC gateway of another type, whose sessions and envelopes a subclass makes.
     */
    protected VacGateway(String type, String id) {
        super(type, id);
    }

    /**
     * Transmitter and receiver peers get a VacSession named and homed by the hex id; all other
     * peers are handled by the base gateway.
     */
    public AuthenticatedSession createSession(int id, String type) {

        String sessionId = getName() + ".session[" + Hex.fromInt(id) + "]";

        if (type.endsWith("transmitter") || type.endsWith("receiver")) {
            VacSession session = new VacSession(type, sessionId);
            session.setId(id); session.setDirectory(new File(this.getHome(), Hex.fromInt(id)));

            return session;

        } else return super.createSession(id, type);
    }

    /**
     * A new envelope of the dialect.
     */
    protected EnvelopeBase createEnvelope() {
        return new VacEnvelope();
    }

    protected final SoapRequest getOrderRelationUpdateNotifyRequest(Envelope message) {

        SoapRequest request = new SoapRequest(this.createEnvelope());
        request.setBody(new OrderRelationUpdateNotifyRequest());

        return WithdrawSubscriptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapResponse getParlayResponse(boolean success) {
        return new SoapResponse(this.createEnvelope());
    }

    protected final ServiceResponseBody getOrderRelationUpdateNotifyResponse() {
        return new OrderRelationUpdateNotifyResponse();
    }
}
