/*
 * Models a delivery status entry made of an address and a status string, the element that
 * CorrelatedResult looks up as a child named "deliveryStatus". It converts to and from Config, an
 * object stream and a text dump, each after the ParlayElement part. Both values are written to
 * Config even when null or empty.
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

public final class DeliveryStatus
  extends ParlayElement
{
  public String address;
  public String deliveryStatus;


  public DeliveryStatus() {
    // This tag matches the child name CorrelatedResult.fromConfig searches for.
    super( "deliveryStatus" );
  }

  public final void finalize() {
    super.finalize();
    address = null;
    deliveryStatus = null;
  }

  public final Config toConfig() {
    Config node = super.toConfig();

    // address and deliveryStatus mandatory
    node.addValue( "address", address );
    node.addValue( "deliveryStatus", deliveryStatus );

    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;

    // Missing values default to null and overwrite previous contents.
    address = node.getValue( "\\address", null );
    deliveryStatus = node.getValue( "\\deliveryStatus", null );

    return true;
  }

  public final void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    // Write order is address, then deliveryStatus; readExternal reads them back in that order.
    ObjectSerializer.write( oo, address );
    ObjectSerializer.write( oo, deliveryStatus );
  }

  public final void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    address = (String )Deserializer.read( oi );
    deliveryStatus = (String )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );

    StringBuffer sb = new StringBuffer();
    // A null field prints as "null" inside the quotes.
    sb.append( "\taddress = \"" ).append( address ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tdeliveryStatus = \"" ).append( deliveryStatus ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    pw.print( sb.toString() );
  }
}
