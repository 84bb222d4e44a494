package com.zalrelia.sms.ns2;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.message.SendMessageResponseBase;

import java.util.Enumeration;

/**
 * The sendMessageResponse in ns2. Parsing is left to the base class.
 */
public final class SendMessageResponse
  extends SendMessageResponseBase
{

  public SendMessageResponse() {
    super( "ns2", "sendMessageResponse" );
  }

  /**
   * Stores all the internal information in a Config object.
   **/
  public final Config toConfig() {
    Config root = super.toConfig();

    /**
     * Put every enumerated node into the ns2 namespace
     **/
    Harvester: {
      // Every enumerated node has its namespace overwritten with ns2.
      Enumeration allNodes = root.nodes();
      while( allNodes.hasMoreElements() ){
        Config cur = (Config)allNodes.nextElement();
        cur.setNamespace( "ns2" );
      }
      return root;
    }
  }
}
