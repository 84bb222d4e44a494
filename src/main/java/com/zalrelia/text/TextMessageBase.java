package com.zalrelia.text;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.soap.provision.msmp.ProvisionEnvelope;
import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * Response whose body is a provisioning SOAP envelope, sent as text/plain. Subclasses override
 * createEnvelope to change the envelope type.
 */
public class TextMessageBase extends ResponseMessage {
	
    public TextMessageBase() {

        super()  ;

    }

    public TextMessageBase( int percentage ) {

        super(percentage) ;

    }

    public TextMessageBase( ResponseMeta meta ) {

        super(meta) ;

    }

    protected Envelope createEnvelope() {
    	
        return new ProvisionEnvelope() ;
        
    }
}
