/*
 * Sets the transaction identifier on an MM7 envelope; the inherited TransactionId holder is
 * created on the first call and reused afterwards, so later calls only replace its value.
 */
package com.zalrelia.a.c.mm7;

import com.zalrelia.soap.mm7.Mm7EnvelopeBase;
import com.zalrelia.soap.mm7.TransactionId;

public final class Mm7TransactionHeader extends Mm7EnvelopeBase
{
  public final void setTransactionId(String value)
  {
    if (transactionId == null)
    {
      transactionId = new TransactionId();
    }
    transactionId.setValue(value);
  }
}
