package com.zalrelia.cuc.soap.message;

import com.zalrelia.soap.XmlNode;
import com.zalrelia.soap.parlay.messaging.NotifyMessageDeliveryReceiptResponseBase;

import java.util.Enumeration;

/**
 * Every direct child gets the ns2 prefix, matching what CUCEnvelope declares for notification
 * bodies.
 */
public final class NotifyMessageDeliveryReceiptResponse extends NotifyMessageDeliveryReceiptResponseBase
{

    public NotifyMessageDeliveryReceiptResponse()
    {
        super("ns2", "notifyMessageDeliveryReceiptResponse");
    }

    public final XmlNode toNode()
    {
        XmlNode node = super.toNode();
        String prefix = "ns2";
        XmlNode child;
        for (Enumeration e = node.getChildren(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (XmlNode) e.nextElement();

        return node;
    }
}
