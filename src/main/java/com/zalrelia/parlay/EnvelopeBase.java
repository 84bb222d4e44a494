package com.zalrelia.parlay;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.ParlayBase;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Base for Parlay messages that carry an optional header.
 **/
public abstract class EnvelopeBase
  extends ParlayBase
{
  /**
   * The optional header. It is set only through setHeader or readExternal.
   */
  private SoapHeader header;

  public void finalize() {
    super.finalize();
    header = null;
  }

  public final SoapHeader getHeader() {
    return header;
  }

  public final void setHeader( SoapHeader h ) {
    header = h;
  }

  /**
   * The header as a Config node, or null without a header.
   **/
  protected final Config buildRequest() {
    return null != header ? header.toConfig() : null;
  }

  /**
   * Reads the header from the node; false without a header.
   **/
  protected final boolean parseRequest( Config node ) {
    return null != header ? header.fromConfig( node ) : false;
  }

  /**
   * The header follows the base fields. readExternal reads it in the same order.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, header );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    header = (SoapHeader )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );
    // This line is printed even when there is no header.
    pw.println( "ParlayEnvelope.dump : show header !" );
    if ( header != null ) header.dump( pw );
  }

}
