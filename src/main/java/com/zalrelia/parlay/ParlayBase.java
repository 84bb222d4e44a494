package com.zalrelia.parlay;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.model.Message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Root of the Parlay SOAP envelopes: the XML envelope (charset and body element) kept across the
 * queues as Externalizable and dumped with its body.
 */
public abstract class ParlayBase
  extends Envelope
  implements Externalizable
{
  public void finalize() {
    setBody( null );
  }

  /** */
  public final void setRequest( Message body ) {
    setBody( body );
  }

  /**
   * The encoding, then the body; readExternal reads them in the same order.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    ObjectSerializer.write( oo, getEncoding() );
    ObjectSerializer.write( oo, getBody() );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    setEncoding( (String )Deserializer.read( oi ) );
    setBody( (Message )Deserializer.read( oi ) );
  }

  public void dump( PrintWriter pw ) {
    pw.println( "ParlayEnvelope.dump : encoding = \"" + getEncoding() + "\" !" );
    if ( getBody() != null ) getBody().dump( pw );
  }
}
