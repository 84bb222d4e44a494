package com.zalrelia.text;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.envelope.text.plain.TextEnvelope;
import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * Request whose body is a plain-text envelope. Subclasses may override createEnvelope.
 */
public class TextPayload extends RequestMessage {
	
    public TextPayload() {

        super()  ;

    }

    public TextPayload( ResponseMeta ameta ) {

        super(ameta) ;

    }

    protected Envelope createEnvelope() {

        return new TextEnvelope() ;

    }

    /**
     * Does nothing when there is no envelope. The cast relies on createEnvelope returning a
     * TextEnvelope.
     */
    public final void setText( String text ) {

    	TextEnvelope env = (TextEnvelope) this.getMessageEnvelope () ;

        if ( env != null ) {

            env.text = text ;

        }

    }

    /**
     * Returns null when there is no envelope, as well as when no text was set.
     */
    public final String getText() {

    	TextEnvelope env = (TextEnvelope) this.getMessageEnvelope () ;

        if ( env != null ) {

            return env.text ;

        }

        return null ;
    }

}
