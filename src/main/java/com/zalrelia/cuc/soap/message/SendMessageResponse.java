package com.zalrelia.cuc.soap.message;

import com.zalrelia.soap.XmlNode;
import com.zalrelia.soap.parlay.messaging.SendMessageResponseBase;

import java.util.Enumeration;

/**
 * Every direct child gets ns3, the prefix CUCEnvelope declares for send bodies.
 */
public final class SendMessageResponse extends SendMessageResponseBase
{

    public SendMessageResponse()
    {
        super("ns3", "sendMessageResponse");
    }

    public final XmlNode toNode()
    {
        XmlNode node = super.toNode();
        String prefix = "ns3";
        XmlNode child;
        for (Enumeration e = node.getChildren(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (XmlNode) e.nextElement();

        return node;
    }
}
