package com.zalrelia.parlay.types.sms;

import com.zalrelia.parlay.CorrelatedResult;

/**
 * The notifySmsDeliveryReceipt request: the correlator of the send request's receipt request and
 * the delivery status of one address.
 */
public class NotifySmsDeliveryReceiptBase
  extends CorrelatedResult
{
  public NotifySmsDeliveryReceiptBase() {
    super( "notifySmsDeliveryReceipt" );
  }

  public NotifySmsDeliveryReceiptBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
