/*
 * Models the SOAP 1.1 Fault element's faultcode and faultstring on top of ParlayElement, and every
 * method runs the superclass step before handling these two fields. toConfig and fromConfig map
 * the fields to and from Config child values. writeExternal and readExternal stream them in one
 * fixed order, and dump prints them after the superclass output.
 */
package com.zalrelia.parlay;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * The SOAP 1.1 Fault element: faultcode and faultstring, which SOAP requires, so a fault built
 * here carries a client fault code until the fields are set otherwise.
 */
public class FaultBase
  extends ParlayElement
{
  public String faultcode = "SOAP-ENV:Client";
  public String faultstring = "Service error";

  public FaultBase() {
    super( "SOAP-ENV", "Fault" );
  }

  public void finalize() {
    super.finalize();
    faultcode = null;
    faultstring = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    node.addValue( "faultcode", faultcode );
    node.addValue( "faultstring", faultstring );
    return node;
  }

  /**
   * Missing elements read back as null.
   */
  public boolean fromConfig( Config node ) {
    // When the superclass rejects the node, the method returns before either field is touched, so
    // the constructor defaults stay in place.
    if ( !super.fromConfig( node ) ) return false;
    faultcode = node.getValue( "\\faultcode", null );
    faultstring = node.getValue( "\\faultstring", null );
    return true;
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, faultcode );
    ObjectSerializer.write( oo, faultstring );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    // The reads must keep writeExternal's order, faultcode then faultstring, after the superclass
    // state.
    faultcode = (String )Deserializer.read( oi );
    faultstring = (String )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tfaultcode = \"" + faultcode + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tfaultstring = \"" + faultstring + "\"" + Constants.LINE_SEPARATOR );
  }
}
