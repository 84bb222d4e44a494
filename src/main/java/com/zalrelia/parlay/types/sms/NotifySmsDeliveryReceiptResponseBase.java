/*
 * Empty response element of a delivery receipt notice; the no-argument form gives the base class
 * only the tag, the other form gives namespace and tag.
 */
package com.zalrelia.parlay.types.sms;

import com.zalrelia.parlay.ParlayElement;

/**
 * The response of notifySmsDeliveryReceipt; it carries no fields.
 */
public class NotifySmsDeliveryReceiptResponseBase
  extends ParlayElement
{
  public NotifySmsDeliveryReceiptResponseBase() {
    super( "notifySmsDeliveryReceiptResponse" );
  }

  public NotifySmsDeliveryReceiptResponseBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
