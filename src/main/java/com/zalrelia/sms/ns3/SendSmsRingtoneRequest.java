/*
 * Builds and parses the ns3 sendSmsRingtone request, adding an optional receipt request to the
 * base tree and reading it back when present. Like SendSmsLogoRequest, it sets no namespace on the
 * nodes in toConfig.
 */
package com.zalrelia.sms.ns3;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneBase;

public final class SendSmsRingtoneRequest
  extends SendSmsRingtoneBase
{

  public SendSmsRingtoneRequest() {
    super( "ns3", "sendSmsRingtone" );
  }

  /**
   * Stores all the internal information in a Config object.
   **/
  public final Config toConfig() {
   Config root = super.toConfig();

    // The receipt element is appended only when set.
    if ( receiptRequest != null )
      root.addElement( receiptRequest  );

    return root;
  }

  public final boolean fromConfig( Config root ) {
    if ( !super.fromConfig( root ) )
      return false;

    Config child;
    // A missing child leaves receiptRequest unchanged, and a failed child parse makes the whole
    // parse return false.
    if( (child = root.getChild( "receiptRequest" ) ) != null ) {
      receiptRequest = new ReceiptRequest();
      if ( !receiptRequest.fromConfig( child ) ) return false;
    }

    return true;
  }
}
