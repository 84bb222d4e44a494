package com.zalrelia.parlay.types.message;

import com.zalrelia.parlay.ParlayElement;

/**
 * The response of notifyMessageReception; it carries no fields.
 */
public class NotifyMessageReceptionResponseBase
  extends ParlayElement
{
  public NotifyMessageReceptionResponseBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
