package com.zalrelia.cuc.soap.message;

import com.zalrelia.soap.XmlNode;
import com.zalrelia.soap.parlay.messaging.NotifyMessageDeliveryReceiptBase;

import java.util.Enumeration;

/**
 * Every direct child gets ns2, the prefix CUCEnvelope declares for notification bodies.
 */
public final class NotifyMessageDeliveryReceipt extends NotifyMessageDeliveryReceiptBase
{

    public NotifyMessageDeliveryReceipt()
    {
        super("ns2", "notifyMessageDeliveryReceipt");
    }

    public final XmlNode toNode()
    {
        XmlNode node = super.toNode();
        String prefix = "ns2";
        XmlNode receipt;
        for (Enumeration e = node.getChildren(); e.hasMoreElements(); receipt.setPrefix(prefix))
            receipt = (XmlNode) e.nextElement();

        return node;
    }
}
