/*
 * Adds the SP account and password to the fields of ParlayRequest. toConfig, writeExternal and
 * dump handle them after the parent's fields, and fromConfig and readExternal read them back in
 * the same way.
 */
package com.zalrelia.protocol.parlay.subscription;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * A subscription request that carries the SP's account and password in its body.
 */
public class AuthenticatedRequest
  extends ParlayRequest
{
  public String account;
  public String password;

  public AuthenticatedRequest( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
    super.finalize();
    account = null;
    password = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    // Null or empty values are left out, so an empty account or password reads back as null rather
    // than "".
    if ( account != null && account.length() > 0 ) node.addValue( "account", account );
    if ( password != null && password.length() > 0 ) node.addValue( "password", password );
    return node;
  }

  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    account = node.getValue( "\\account", null );
    password = node.getValue( "\\password", null );
    return true;
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    // Written after the parent's fields, and readExternal reads them in this same order, so both
    // methods must change together.
    ObjectSerializer.write( oo, account );
    ObjectSerializer.write( oo, password );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    account = (String )Deserializer.read( oi );
    password = (String )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\taccount = \"" + account + "\"" + Constants.LINE_SEPARATOR );
    // the password is not printed
    pw.print( "\tpassword = \"" + ( password == null ? null : "******" ) + "\"" + Constants.LINE_SEPARATOR );
  }
}
