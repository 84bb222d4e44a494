/*
 * Builds and parses the ns2 sendMessage request. toConfig adds the optional receipt request to the
 * base tree and then sets the namespace "ns2" on every node that root.nodes() yields. fromConfig
 * reads the receipt request back when its child is present.
 */
package com.zalrelia.sms.ns2;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.parlay.types.message.SendMessageBase;

import java.util.Enumeration;

public final class SendMessageRequest
  extends SendMessageBase
{

  public SendMessageRequest() {
    // Passes the ns2 namespace and the sendMessage tag to the base.
    super( "ns2", "sendMessage" );
  }

  /**
   * Stores all the internal information in a Config object.
   **/
  public final Config toConfig() {
    Config root = super.toConfig();

    // The receipt element is added before the namespace loop, so it is already in the tree when
    // root.nodes() is enumerated.
    if ( receiptRequest != null )
      root.addElement( receiptRequest  );

    /**
     * Put every enumerated node into the ns2 namespace
     **/
    Harvester: {
      // The labeled block only groups the loop; the method returns from inside it.
      Enumeration allNodes = root.nodes();
      while( allNodes.hasMoreElements() ){
        Config cur = (Config)allNodes.nextElement();
        cur.setNamespace( "ns2" );
      }
      return root;
    }
  }

  public final boolean fromConfig( Config root ) {
    if ( !super.fromConfig( root ) )
      return false;

    Config child;
    // receiptRequest is replaced only when the child exists, and a failed child parse fails the
    // whole request.
    if( (child = root.getChild( "receiptRequest" ) ) != null ) {
      receiptRequest = new ReceiptRequest();
      if ( !receiptRequest.fromConfig( child ) ) return false;
    }

    return true;
  }
}
