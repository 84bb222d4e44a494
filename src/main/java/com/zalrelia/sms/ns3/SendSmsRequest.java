package com.zalrelia.sms.ns3;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.parlay.types.sms.SendSmsBase;

import java.util.Enumeration;

/**
 * The sendSms request in the ns3 namespace, with an optional receipt request.
 **/
public final class SendSmsRequest
  extends SendSmsBase
{
  /**
   * The namespace and tag are fixed here, so every instance builds an ns3 sendSms element.
   */
  public SendSmsRequest() {
    super( "ns3", "sendSms" );
  }

  /**
   * Stores all the internal information in a Config object, including the receipt request.
   **/
  public final Config toConfig() {
    Config root = super.toConfig();

    // The receipt request is added before the namespace loop so that its node is enumerated and
    // renamed to ns3 along with the rest.
    if ( receiptRequest != null )
      root.addElement( receiptRequest  );

    /**
     * Put every enumerated node into the ns3 namespace
     **/
    Harvester: {
      Enumeration allNodes = root.nodes();
      while( allNodes.hasMoreElements() ){
        Config cur = (Config)allNodes.nextElement();
        cur.setNamespace( "ns3" );
      }
      return root;
    }
  }

  public final boolean fromConfig( Config root ) {
    if ( !super.fromConfig( root ) )
      return false;

    Config child;
    // Without a receiptRequest child the field keeps its earlier value. A failed child parse
    // returns false and leaves the new, partly read object in place.
    if( (child = root.getChild( "receiptRequest" ) ) != null ) {
      receiptRequest = new ReceiptRequest();
      if ( !receiptRequest.fromConfig( child ) ) return false;
    }

    return true;
  }
}
