package com.zalrelia.sms.ns3;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptBase;

import java.util.Enumeration;

/**
 * The notifySmsDeliveryReceipt request in the ns3 namespace.
 **/
public final class NotifySmsDeliveryReceiptRequest
  extends NotifySmsDeliveryReceiptBase
{

  public NotifySmsDeliveryReceiptRequest() {
    super( "ns3", "notifySmsDeliveryReceipt" );
  }

  /**
   * Stores all the internal information in a Config object.
   **/
  public final Config toConfig() {
    // Every node that root.nodes() yields has its namespace overwritten with ns3, as in the other
    // ns3 messages.
    Config root = super.toConfig();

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
}
