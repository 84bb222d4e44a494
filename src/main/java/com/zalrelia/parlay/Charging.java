/*
 * Holds a charging record of four strings and moves it between a Config tree, an object stream and
 * a text dump, with each step first delegating to ParlayElement for the shared element state.
 * toConfig always writes description but writes currency, amount and code only when they are
 * non-empty. fromConfig reads all four back and sets any absent one to null. writeExternal and
 * readExternal must keep the same field order after the superclass part, because the stream
 * carries the values without names.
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

/**
 * <complexType name="Charging"> <sequence> <element name="description" type="xsd:string"/> <element
 * name="currency" type="xsd:string"/> <element name="amount" type="xsd:string"/> <element name="code" type="xsd:string"/> </sequence>
 * </complexType>
 *
 **/
public final class Charging
  extends ParlayElement
{
  public String description;
  public String currency;
  public String amount;
  public String code;

  public Charging() {
    // The element tag is fixed to "charging" for every instance.
    super( "charging" );
  }

  public final void finalize() {
    super.finalize();
    description = null;
    currency = null;
    amount = null;
    code = null;
  }

  public final Config toConfig() {
    Config node = super.toConfig();

    // description is added unconditionally, even when null or empty, unlike the three fields
    // below, which are skipped when null or empty.
    node.addValue( "description", description );
    if ( currency != null && currency.length() > 0 ) node.addValue( "currency", currency );
    if ( amount != null && amount.length() > 0 ) node.addValue( "amount", amount );
    if ( code != null && code.length() > 0 ) node.addValue( "code", code );

    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;

    // Each lookup defaults to null, so a field missing from the node is overwritten with null
    // rather than keeping its previous value; an empty currency written by toConfig therefore
    // comes back as null.
    description = node.getValue( "\\description", null );
    currency = node.getValue( "\\currency", null );
    amount = node.getValue( "\\amount", null );
    code = node.getValue( "\\code", null );

    return true;
  }

  public final void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    // Write order is superclass state, then description, currency, amount, code; readExternal
    // below reads in exactly this order.
    ObjectSerializer.write( oo, description );
    ObjectSerializer.write( oo, currency );
    ObjectSerializer.write( oo, amount );
    ObjectSerializer.write( oo, code );
  }

  public final void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    // Each value is cast back to String in the same order it was written.
    description = (String )Deserializer.read( oi );
    currency = (String )Deserializer.read( oi );
    amount = (String )Deserializer.read( oi );
    code = (String )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );

    StringBuffer sb = new StringBuffer();
    // The dump lists the fields in reverse of the serialization order, and a null field prints as
    // "null" inside the quotes.
    sb.append( "\tcode = \"" ).append( code ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tamount = \"" ).append( amount ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tcurrency= \"" ).append( currency ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tdescription = \"" ).append( description ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    pw.print( sb.toString() );
  }

}
