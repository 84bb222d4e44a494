package com.zalrelia.parlay.types.sms;

import com.zalrelia.parlay.ParlayElement;

/**
 * The response of notifySmsReception; it carries no fields.
 */
public class NotifySmsReceptionResponseBase
  extends ParlayElement
{
  public NotifySmsReceptionResponseBase() {
    super( "notifySmsReceptionResponse" );
  }

  public NotifySmsReceptionResponseBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
