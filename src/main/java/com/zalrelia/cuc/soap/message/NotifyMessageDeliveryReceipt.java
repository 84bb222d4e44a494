/*
 * Gives the delivery-receipt notification body the ns2 prefix and its element name, then after the
 * base class builds the tree re-prefixes each child with ns2 to match the namespace CUCEnvelope
 * declares for this body.
 */
package com.zalrelia.cuc.soap.message;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.message.NotifyMessageDeliveryReceiptBase;

import java.util.Enumeration;

public final class NotifyMessageDeliveryReceipt extends NotifyMessageDeliveryReceiptBase
{

    public NotifyMessageDeliveryReceipt()
    {
        super("ns2", "notifyMessageDeliveryReceipt");
    }

    public final Config toConfig()
    {
        Config node = super.toConfig();
        String prefix = "ns2";
        Config receipt;
        for (Enumeration e = node.children(); e.hasMoreElements(); receipt.setPrefix(prefix))
            receipt = (Config) e.nextElement();

        return node;
    }
}
