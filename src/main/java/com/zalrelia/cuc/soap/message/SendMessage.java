package com.zalrelia.cuc.soap.message;

import com.zalrelia.soap.XmlNode;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.soap.parlay.messaging.SendMessageBase;

import java.util.Enumeration;

public final class SendMessage extends SendMessageBase
{

    public SendMessage()
    {
        super("ns3", "sendMessage");
    }

    public final XmlNode toNode()
    {
        XmlNode node = super.toNode();
        // Added before the prefix loop so that receiptRequest also ends up with the ns3 prefix.
        if (receiptRequest != null)
            node.addChild(receiptRequest);
        String prefix = "ns3";
        XmlNode receipt;
        for (Enumeration e = node.getChildren(); e.hasMoreElements(); receipt.setPrefix(prefix))
            receipt = (XmlNode) e.nextElement();

        return node;
    }

    public final boolean fromNode(XmlNode node)
    {
        if (!super.fromNode(node))
            return false;
        XmlNode receipt;
        // A receiptRequest that is present but fails to parse fails the whole message; an absent
        // one leaves the field as it was.
        if ((receipt = node.getChild("receiptRequest")) != null)
        {
            receiptRequest = new ReceiptRequest();
            if (!receiptRequest.fromNode(receipt))
                return false;
        }
        return true;
    }
}
