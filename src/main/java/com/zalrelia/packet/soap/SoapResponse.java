package com.zalrelia.packet.soap;

import com.zalrelia.envelope.Envelope;
import com.zalrelia.net.http.ResponseMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.parlay.EnvelopeBase;

/**
 * The HTTP response to a SOAP request, carrying an envelope of its dialect.
 */
public class SoapResponse
  extends ResponseMessage
  implements SoapMessageBase
{
  private final EnvelopeBase envelope;

  private String errorCode;
  private String errorText;
  private String correlationId;

  /**
   * A response to send in the envelope.
   */
  public SoapResponse( EnvelopeBase envelope ) {
    super();
    this.envelope = envelope;
  }

  /**
   * A response as read, its body to be read into the envelope.
   */
  public SoapResponse( ResponseMeta frame, EnvelopeBase envelope ) {
    super( frame );
    this.envelope = envelope;
  }

  protected final Envelope createEnvelope() {
    return envelope;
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
