/*
 * Provisioning session over its own connector. It adds a SOAPAction header to SyncOrderRelation
 * requests and responses on both passes, before ProvisionSession and HttpSession process the
 * packet.
 */
package com.zalrelia.session2;

import com.zalrelia.Strings;
import com.zalrelia.model.Message;
import com.zalrelia.net.connector.http.SyncOrderRelationConnector;
import com.zalrelia.packet.Packet;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.text.TextMessageBase;
import com.zalrelia.text.TextPayload;

public final class SyncOrderRelationSession extends ProvisionSession {
    public SyncOrderRelationSession(String name, String role) {
        super(name, role, new SyncOrderRelationConnector());
    }

    /**
     * add SOAPAction header to sync order relation messages.
     */
    private static final void addSoapActionHeader(Packet packet) {
        // A TextPayload is tested first, so it never reaches the TextMessageBase branch; both
        // branches cast to ResponseMeta without a check.
        if (packet instanceof TextPayload) {
            Message request = ((TextPayload) packet).getBody();
            // The name is compared through Strings.isEqual; a null body adds no header.
            if (request != null && Strings.isEqual("SyncOrderRelationReq", request.getName(), false)) {
                ((ResponseMeta) packet).setHeader("SOAPAction", "\"sim.SyncOrderRelation\"");
            }
        } else if (packet instanceof TextMessageBase) {
            Message response = ((TextMessageBase) packet).getBody();
            if (response != null && Strings.isEqual("SyncOrderRelationResp", response.getName(), false))
                ((ResponseMeta) packet).setHeader("SOAPAction", "\"sim.SyncOrderRelation\"");
        }
    }

    public final boolean preprocess(Packet packet) {
        // The header is set first, so the inherited preprocess sees it already in place.
        addSoapActionHeader(packet);
        return super.preprocess(packet);
    }

    public final boolean postprocess(Packet packet) {
        addSoapActionHeader(packet);
        return super.postprocess(packet);
    }
}
