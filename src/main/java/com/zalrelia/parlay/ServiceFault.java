/*
 * Extends FaultBase with an optional detail payload typed as SmsContent. toConfig wraps the
 * payload in an extra "detail" node. fromConfig creates a ServiceException or a PolicyException
 * depending on which child appears under "detail". The payload is also carried through the object
 * stream and the dump.
 */
package com.zalrelia.parlay;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.FaultBase;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class ServiceFault
  extends FaultBase
{

  /**
   * Declared as SmsContent, so ServiceException and PolicyException must both be assignable to it.
   */
  private SmsContent detail; // may be null

  public final void finalize() {
    super.finalize();
    detail = null;
  }

  public final SmsContent getDetail() {
    return detail;
  }

  public final void setDetail( SmsContent ec ) {
    detail = ec;
  }

  public final Config toConfig() {
    Config node = super.toConfig();

    if ( null != detail ) { // install detail node
      // The nesting is fault node, then a "detail" node, then the payload's own node; fromConfig
      // expects the same two levels.
      Config detail_node = new Config( "detail" );
      detail_node.addChild( detail.toConfig() );
      node.addChild( detail_node );
    }

    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) )
      return false;

    Config detail_node;
    // Without a "detail" child the field is left as it was; with one, it is always reassigned
    // below.
    if ( (detail_node = node.getChild( "detail" )) != null ) {
      Config child;
      // ServiceException is checked first, so it wins if both children are present; if neither is
      // present, detail becomes null.
      if ( (child = detail_node.getChild( "ServiceException" )) != null ) {
        detail = new ServiceException();
      }
      else if ( (child = detail_node.getChild( "PolicyException" )) != null ) {
        detail = new PolicyException();
      }
      else {
        detail = null;
      }

      if ( detail != null )
        detail.fromConfig( child );
    }

    return true;
  }

  public final void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    // The payload is written as an object, null included, and read back with a cast to SmsContent.
    ObjectSerializer.write( oo, detail );
  }

  public final void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    detail = (SmsContent )Deserializer.read( oi );
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );
    if ( detail != null )
      detail.dump( pw );
  }
}
