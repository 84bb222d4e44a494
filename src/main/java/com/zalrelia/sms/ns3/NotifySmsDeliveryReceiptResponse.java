package com.zalrelia.sms.ns3;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptResponseBase;

import java.util.Enumeration;

/**
 * The notifySmsDeliveryReceiptResponse in ns3. Parsing is left to the base class.
 */
public final class NotifySmsDeliveryReceiptResponse
  extends NotifySmsDeliveryReceiptResponseBase
{
  public NotifySmsDeliveryReceiptResponse() {
    super( "ns3", "notifySmsDeliveryReceiptResponse" );
  }

  /**
   * Stores all the internal information in a Config object.
   **/
  public final Config toConfig() {
    Config root = super.toConfig();

    /**
     * Put every enumerated node into the ns3 namespace
     **/
    Harvester: {
      // Every node that root.nodes() yields has its namespace overwritten with ns3, whatever the
      // base class set.
      Enumeration allNodes = root.nodes();
      while( allNodes.hasMoreElements() ){
        Config cur = (Config)allNodes.nextElement();
        cur.setNamespace( "ns3" );
      }
      return root;
    }
  }
}
