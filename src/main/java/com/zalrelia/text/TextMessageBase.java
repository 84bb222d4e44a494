package com.zalrelia.text;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.envelope.text.plain.TextEnvelope;
import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * Response whose body is a plain-text envelope. Subclasses override createEnvelope to change the
 * envelope type.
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
    	
        return new TextEnvelope() ;
        
    }
}
