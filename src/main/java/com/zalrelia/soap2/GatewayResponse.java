package com.zalrelia.soap2;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.envelope.soap.SoapEnvelope;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.model.Message;
import com.zalrelia.packet.PacketException;
import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;

/**
 * Sends and receives an HTTP response whose body is a SOAP envelope. encodeBody formats the status
 * line, requires an envelope with non-empty XML, and sets Content-Type from the envelope charset
 * and Content-Length from the XML byte count before writing the bytes. decodeBody parses the
 * status line, rejects non-text content types and passes any non-empty body to the envelope.
 * getEnvelope and getMessageName return the SOAP body and its name, or null.
 */
public final class GatewayResponse extends ResponseMessage {

    public GatewayResponse() {
    	
        super() ;

    }

    /**
     * The percentage is passed to ResponseMessage unchanged.
     */
    public GatewayResponse( int percentage ) {
    	
        super(percentage) ;
        
    }

    public GatewayResponse( ResponseMeta meta ) {
    	
        super(meta);
        
    }

    protected final Envelope createEnvelope() { 
    	
        return new SoapEnvelope() ;
        
    }

    public final Message getEnvelope() {
    	
    	SoapEnvelope env = (SoapEnvelope) this.getMessageEnvelope () ;

        if ( env != null ) {
        	
            return env.getBody();
            
        }
        
        return null;
    }

    public final String getMessageName() {

        Message payload = getEnvelope();
        
        if ( payload != null ) {
        	
            return payload.getName() ;
        
        }
       
        return null ;
    }

    public final void encodeBody() throws PacketException {

        // Whatever status is set when encoding runs goes into the status line.
        startLine = ResponseMeta.formatStatusLine ( this, getStatus () );

        /* All message's body must be ready */

        Envelope env = getMessageEnvelope();
        
        if ( env == null ) {
        	
            throw new PacketException("envelope is null");
            
        }

        // For example, an envelope charset of UTF-8 yields text/plain; charset=UTF-8.
        setHeader ( 
        		"Content-Type",
                new StringBuffer()
                        .append("text/plain; charset=")
                        .append(env.getCharset())
                    .toString() 
                );

        byte[] buf = env.getXml();
        
        // Null or empty XML stops encoding before Content-Length or any body bytes are written.
        if ( buf == null || buf.length <= 0 ) {
        	
        	throw new PacketException("fail to get xml of envelope");
        
        }
        
        setHeader ( "Content-Length", Integer.toString( buf.length ) ) ;
        
        writeBytes (buf);

        setHeader ( "Server", "All rights reserved by www.vendor.example. Copyright (c) 2004 ~ 2012" ) ;
        
    }

    public final void decodeBody() throws PacketException {

        setStatus ( ResponseMeta.parseStatusLine(this) );

        // Only text types pass; a rejected response leaves its body unread.
        if ( MimeTypes.isTextType ( this.getHeader( "Content-Type" ) ) == false ) {
        	
            throw new PacketException("only support text with xml format");
        
        }

        byte[] buf = readRemaining() ;
 
        // A response with no body returns here, without requiring or changing an envelope.
        if (buf == null || buf.length<=0 ) {
       
        	return;
        
        }
           
        Envelope env = getMessageEnvelope() ;
        
        if ( env == null ) {
        	
            throw new PacketException("envelope is null");
            
        }
        
        // setXml returning false means the body was not accepted, which is reported as a
        // PacketException.
        if ( env.setXml(buf) == false ) {
        	
        	throw new PacketException("fail to set xml of envelope");
        
        }

    }

}
