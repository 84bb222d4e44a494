/*
 * Gives the delivery-receipt response body the ns2 prefix and its element name, then after the
 * base class builds the tree re-prefixes each child with ns2, the namespace CUCEnvelope declares
 * for this body name.
 */
package com.zalrelia.cuc.soap.message;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.message.NotifyMessageDeliveryReceiptResponseBase;

import java.util.Enumeration;

public final class NotifyMessageDeliveryReceiptResponse extends NotifyMessageDeliveryReceiptResponseBase
{

    public NotifyMessageDeliveryReceiptResponse()
    {
        super("ns2", "notifyMessageDeliveryReceiptResponse");
    }

    public final Config toConfig()
    {
        Config node = super.toConfig();
        String prefix = "ns2";
        Config child;
        for (Enumeration e = node.children(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (Config) e.nextElement();

        return node;
    }
}
