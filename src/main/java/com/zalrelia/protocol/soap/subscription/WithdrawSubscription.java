/*
 * Carries a withdrawSubscription request made of the ParlayRequest fields plus a service id and an
 * authenticator string, moved through Config, Java externalization and a text dump. Each
 * conversion handles the superclass first, then serviceId before authenticator, so readExternal
 * must keep the order of writeExternal.
 */
package com.zalrelia.protocol.soap.subscription;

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
 * The CSAPI withdrawSubscriptionRequest: the subscription fields, the service id and the
 * authenticator (the digest over the request's fields).
 */
public final class WithdrawSubscription
  extends ParlayRequest
{
  public int serviceId;
  public String authenticator;

  public WithdrawSubscription() {
    super( null, "withdrawSubscriptionRequest" );
  }

  public final void finalize() {
    super.finalize();
    authenticator = null;
  }

  public final Config toConfig() {
    Config node = super.toConfig();
    node.addInt( "serviceId", serviceId );
    // A null or empty authenticator is left out of the Config, so fromConfig gets back its null
    // default.
    if ( authenticator != null && authenticator.length() > 0 ) node.addValue( "authenticator", authenticator );
    return node;
  }

  public final boolean fromConfig( Config node ) {
    // Fields are read only after the superclass accepts the node; on false they stay unchanged.
    if ( !super.fromConfig( node ) ) return false;
    serviceId = toInt( node.getValue( "\\serviceId", null ) );
    authenticator = node.getValue( "\\authenticator", null );
    return true;
  }

  public final void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    oo.writeInt( serviceId );
    ObjectSerializer.write( oo, authenticator );
  }

  public final void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    serviceId = oi.readInt();
    // Deserializer.read returns an Object, cast here to match what ObjectSerializer.write wrote.
    authenticator = (String )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tserviceId = " + serviceId + Constants.LINE_SEPARATOR );
    pw.print( "\tauthenticator = \"" + authenticator + "\"" + Constants.LINE_SEPARATOR );
  }
}
