package com.zalrelia.text;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.soap.provision.msmp.ProvisionEnvelope;
import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * Request whose body is a provisioning SOAP envelope, sent as text/plain; its text is the
 * TransactionID. Subclasses may override createEnvelope.
 */
public class TextPayload extends RequestMessage {
	
    public TextPayload() {

        super()  ;

    }

    public TextPayload( ResponseMeta ameta ) {

        super(ameta) ;

    }

    protected Envelope createEnvelope() {

        return new ProvisionEnvelope() ;

    }

    /**
     * Does nothing when there is no envelope. The cast relies on createEnvelope returning a
     * ProvisionEnvelope.
     */
    public final void setText( String text ) {

    	ProvisionEnvelope env = (ProvisionEnvelope) this.getMessageEnvelope () ;

        if ( env != null ) {

            env.transactionId = text ;

        }

    }

    /**
     * Returns null when there is no envelope, as well as when no text was set.
     */
    public final String getText() {

    	ProvisionEnvelope env = (ProvisionEnvelope) this.getMessageEnvelope () ;

        if ( env != null ) {

            return env.transactionId ;

        }

        return null ;
    }

}
