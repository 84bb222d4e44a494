package com.zalrelia.io.adapter.soap;

import com.zalrelia.net.connector.http.HttpConnector;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.parlay.EnvelopeBase;

/**
 * HTTP connection of the Parlay sessions: the requests and responses it reads are SOAP packets
 * whose body is read into an envelope of the dialect the subclass gives.
 */
public abstract class SessionAdapter
  extends HttpConnector
{
  /**
   * A new, empty envelope of the dialect.
   */
  protected abstract EnvelopeBase createEnvelope();

  protected ResponseMeta createRequest( ResponseMeta frame ) {
    return new SoapRequest( frame, createEnvelope() );
  }

  protected ResponseMeta createResponse( ResponseMeta frame ) {
    return new SoapResponse( frame, createEnvelope() );
  }
}
