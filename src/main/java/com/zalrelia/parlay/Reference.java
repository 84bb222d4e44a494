/*
 * Holds an endpoint, an interface name and a correlator, converting them to and from Config, an
 * object stream and a text dump after the ParlayElement part. The no-argument constructor uses the
 * tag "reference", while the other takes any tag. toConfig and fromConfig are final, but
 * writeExternal and readExternal can be overridden.
 */
package com.zalrelia.parlay;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.ParlayElement;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public class Reference
  extends ParlayElement
{
  public String endpoint;
  public String interfaceName;
  public String correlator;

  public Reference() {
    super( "reference" );
  }

  public Reference( String name ) {
    // Lets the same three fields appear under a different element tag.
    super( name );
  }

  public void finalize() {
    super.finalize();
    endpoint = null;
    interfaceName = null;
    correlator = null;
  }

  public final Config toConfig() {
    Config node = super.toConfig();

    // Each of the three values is written only when non-empty; for example, an endpoint of "" is
    // skipped here and then reads back as null in fromConfig.
    if ( endpoint != null && endpoint.length() > 0 )
      node.addValue( "endpoint", endpoint );

    if ( interfaceName != null && interfaceName.length() > 0 )
      node.addValue( "interfaceName", interfaceName );

    if ( correlator != null && correlator.length() > 0 )
      node.addValue( "correlator", correlator );

    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) )
      return false;

    // Absent values default to null, replacing any earlier value.
    endpoint = node.getValue( "\\endpoint", null );
    interfaceName = node.getValue( "\\interfaceName", null );
    correlator = node.getValue( "\\correlator", null );

    return true;
  }

  public void writeExternal( ObjectOutput oo )
    throws IOException
  {
    // Order after the superclass state is endpoint, interfaceName, correlator, and readExternal
    // must follow it.
    super.writeExternal( oo );
    ObjectSerializer.write( oo, endpoint );
    ObjectSerializer.write( oo, interfaceName );
    ObjectSerializer.write( oo, correlator );
  }

  public void readExternal( ObjectInput oi )
    throws IOException
  {
    super.readExternal( oi );
    endpoint = (String)Deserializer.read( oi );
    interfaceName = (String)Deserializer.read( oi );
    correlator = (String)Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );

    StringBuffer sb = new StringBuffer();
    // The dump label is spelled endPoint, while the Config key is endpoint.
    sb.append( "\tendPoint = \"" ).append( endpoint ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tinterfaceName = \"" ).append( interfaceName ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tcorrelator = \"" ).append( correlator ).append( "\"" ).append( Constants.LINE_SEPARATOR );

    pw.print( sb.toString() );
  }
}
