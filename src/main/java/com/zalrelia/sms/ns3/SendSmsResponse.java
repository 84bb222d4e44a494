package com.zalrelia.sms.ns3;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.SendSmsResponseBase;

import java.util.Enumeration;

/**
 * The sendSmsResponse in ns3. Parsing is left to the base class.
 */
public final class SendSmsResponse
  extends SendSmsResponseBase
{
  public SendSmsResponse() {
    super( "ns3", "sendSmsResponse" );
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
      // Every enumerated node has its namespace overwritten with ns3.
      Enumeration allNodes = root.nodes();
      while( allNodes.hasMoreElements() ){
        Config cur = (Config)allNodes.nextElement();
        cur.setNamespace( "ns3" );
      }
      return root;
    }
  }
}
