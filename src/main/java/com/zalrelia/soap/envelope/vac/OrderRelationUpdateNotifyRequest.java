/*
 * Extends the inherited order relation request with one extra field, the encodeStr signature
 * string. Every override first runs the superclass version and then handles the signature. As a
 * result, the signature follows the inherited fields in the config, serialized and dumped forms.
 */
package com.zalrelia.soap.envelope.vac;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * The VAC orderRelationUpdateNotifyRequest (the multiRef payload of the request): the order
 * relation fields and the signature (encodeStr) computed over the user, the password, the product
 * and the record id.
 */
public final class OrderRelationUpdateNotifyRequest
  extends ParlayRequest
{
  public String signature;

  public OrderRelationUpdateNotifyRequest() {
    // Passes no prefix, where the ISMP classes pass ns1.
    super( null, "orderRelationUpdateNotifyRequest" );
  }

  public final void finalize() {
    super.finalize();
    signature = null;
  }

  public final Config toConfig() {
    Config node = super.toConfig();
    // A null or empty signature adds no encodeStr element, and fromConfig then reads it back as
    // null.
    if ( signature != null && signature.length() > 0 ) node.addValue( "encodeStr", signature );
    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    signature = node.getValue( "\\encodeStr", null );
    return true;
  }

  public final void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, signature );
  }

  public final void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    // Must mirror writeExternal: inherited fields first, then the signature.
    signature = (String )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tencodeStr = \"" + signature + "\"" + Constants.LINE_SEPARATOR );
  }
}
