/*
 * Carries a correlator string and an optional nested DeliveryStatus, converting them to and from
 * Config, an object stream and a text dump after the ParlayElement part. Subclasses pick the
 * element tag, with or without a namespace, through the two constructors. fromConfig is final,
 * while toConfig and both serialization methods can still be overridden.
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

public class CorrelatedResult
  extends ParlayElement
{

  public String correlator;
  public DeliveryStatus deliveryStatus; // might be null

  public CorrelatedResult( String tag ) {
    super( tag );
  }

  public CorrelatedResult( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
    super.finalize();
    correlator = null;
    deliveryStatus = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();

    // An empty correlator is not written, so after a round trip through fromConfig it reads back
    // as null.
    if ( correlator != null && correlator.length() > 0 ) node.addValue( "correlator", correlator );
    // The nested status is added as a whole element, not as a plain value.
    if ( deliveryStatus != null ) node.addElement( deliveryStatus );

    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;

    correlator = node.getValue( "\\correlator", null );

    Config child;
    // A new DeliveryStatus is built only when a "deliveryStatus" child exists; without one, the
    // field keeps whatever value it already had.
    if ( (child = node.getChild( "deliveryStatus" )) != null ) {
      deliveryStatus = new DeliveryStatus();
      // A failing child parse makes the whole parse fail, with the partly filled status already
      // assigned to the field.
      if ( !deliveryStatus.fromConfig( child ) ) return false;
    }

    return true;
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, correlator );
    // The status is written as an object even when null, and readExternal casts it back in the
    // same position.
    ObjectSerializer.write( oo, deliveryStatus );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    correlator = (String )Deserializer.read( oi );
    deliveryStatus = (DeliveryStatus )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );

    StringBuffer sb = new StringBuffer();
    sb.append( "\tcorrelator = \"" ).append( correlator ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    pw.print( sb.toString() );

    // The nested status dumps its own lines after the correlator, and only when present.
    if ( deliveryStatus != null )
      deliveryStatus.dump( pw );
  }
}
