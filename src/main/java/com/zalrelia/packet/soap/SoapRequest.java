package com.zalrelia.packet.soap;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.parlay.EnvelopeBase;
import com.zalrelia.parlay.SoapHeader;

/**
 * A SOAP request posted over HTTP, carrying an envelope of its dialect.
 */
public class SoapRequest
  extends RequestMessage
  implements SoapMessageBase
{
  private final EnvelopeBase envelope;

  private String errorCode;
  private String errorText;
  private String correlationId;

  /**
   * A request to send in the envelope.
   */
  public SoapRequest( EnvelopeBase envelope ) {
    super();
    this.envelope = envelope;
  }

  /**
   * A request as read, its body to be read into the envelope.
   */
  public SoapRequest( ResponseMeta frame, EnvelopeBase envelope ) {
    super( frame );
    this.envelope = envelope;
  }

  protected final Envelope createEnvelope() {
    return envelope;
  }

  /** sets the SOAP header of the envelope */
  public final void setHeader( SoapHeader header ) {
    envelope.setHeader( header );
  }

  /** */
  public final void setHttpHeader( String name, String value ) {
    setHeader( name, value );
  }

  /** the charset of the envelope */
  public final void setEncoding( String encoding ) {
    envelope.setEncoding( encoding );
  }

  public final String getErrorCode() {
    return errorCode;
  }

  public final void setErrorCode( String errorCode ) {
    this.errorCode = errorCode;
  }

  public final String getErrorText() {
    return errorText;
  }

  public final void setErrorText( String errorText ) {
    this.errorText = errorText;
  }

  public final String getCorrelationId() {
    return correlationId;
  }

  public final void setCorrelationId( String correlationId ) {
    this.correlationId = correlationId;
  }
}
