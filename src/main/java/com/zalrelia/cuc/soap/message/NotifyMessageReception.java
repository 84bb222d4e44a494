package com.zalrelia.cuc.soap.message;

import com.zalrelia.soap.XmlNode;
import com.zalrelia.soap.parlay.messaging.NotifyMessageReceptionBase;

import java.util.Enumeration;

/**
 * Every direct child gets ns2, the prefix CUCEnvelope declares for notification bodies.
 */
public final class NotifyMessageReception extends NotifyMessageReceptionBase
{

    public NotifyMessageReception()
    {
        super("ns2", "notifyMessageReception");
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
