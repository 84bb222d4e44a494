/*
 * A TextPayload request whose createEnvelope supplies a SyncOrderRelationEnvelope instead of the
 * ProvisionEnvelope that TextPayload creates.
 */
package com.zalrelia.text;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.a.c.syncorder.SyncOrderRelationEnvelope;
import com.zalrelia.net.meta.ResponseMeta;

public final class TextMessageVariant extends TextPayload {
    public TextMessageVariant() {
        super();
    }

    public TextMessageVariant( ResponseMeta ameta ) {
        super(ameta);
    }

    protected final Envelope createEnvelope() { return new SyncOrderRelationEnvelope(); }
}
