/*
 * A response built on TextMessageBase whose createEnvelope supplies a SyncOrderRelationEnvelope in
 * place of the base class's ProvisionEnvelope. Its constructors pass their arguments straight
 * through.
 */
package com.zalrelia.text;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.a.c.syncorder.SyncOrderRelationEnvelope;
import com.zalrelia.net.meta.ResponseMeta;

public final class TextMessage extends TextMessageBase {

    public TextMessage() {
    	
        super()  ;

    }

    public TextMessage( int aPercentage ) {
    	
        super(aPercentage) ;
        
    }

    public TextMessage( ResponseMeta ameta ) {
    	
        super(ameta) ;
    
    }

    /**
     * Replaces the provisioning envelope with a SyncOrderRelationEnvelope for this response.
     */
    protected final Envelope createEnvelope() {
    	
        return new SyncOrderRelationEnvelope() ;
        
    }

}
