package com.zalrelia.parlay;

/**
 * The receiptRequest reference of the send requests: where and under which correlator the
 * delivery receipt is notified.
 */
public final class ReceiptRequest
  extends Reference
{
  public ReceiptRequest() {
    super( "receiptRequest" );
  }
}
