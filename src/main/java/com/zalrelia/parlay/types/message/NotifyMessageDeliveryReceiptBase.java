package com.zalrelia.parlay.types.message;

import com.zalrelia.parlay.CorrelatedResult;

/**
 * The notifyMessageDeliveryReceipt request: the correlator of the send request's receipt request
 * and the delivery status of one address.
 */
public class NotifyMessageDeliveryReceiptBase
  extends CorrelatedResult
{
  public NotifyMessageDeliveryReceiptBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
