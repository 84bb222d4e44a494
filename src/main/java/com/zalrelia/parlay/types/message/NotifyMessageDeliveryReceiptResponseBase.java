package com.zalrelia.parlay.types.message;

import com.zalrelia.parlay.ParlayElement;

/**
 * The response of notifyMessageDeliveryReceipt; it carries no fields.
 */
public class NotifyMessageDeliveryReceiptResponseBase
  extends ParlayElement
{
  public NotifyMessageDeliveryReceiptResponseBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
