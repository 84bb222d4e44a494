/*
 * Builds and parses the sendMessage body under the ns3 prefix, adding an optional receipt request
 * child on top of what SendMessageBase handles.
 */
package com.zalrelia.cuc.soap.message;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.parlay.types.message.SendMessageBase;

import java.util.Enumeration;

public final class SendMessage extends SendMessageBase
{

    public SendMessage()
    {
        super("ns3", "sendMessage");
    }

    public final Config toConfig()
    {
        Config node = super.toConfig();
        // The receipt request goes after the base children, and the loop below gives it ns3 along
        // with them.
        if (receiptRequest != null)
            node.addChild(receiptRequest);
        String prefix = "ns3";
        Config receipt;
        for (Enumeration e = node.children(); e.hasMoreElements(); receipt.setPrefix(prefix))
            receipt = (Config) e.nextElement();

        return node;
    }

    public final boolean fromConfig(Config node)
    {
        if (!super.fromConfig(node))
            return false;
        Config receipt;
        // Without a receiptRequest element, the field keeps its previous value; a failed nested
        // parse fails the whole body.
        if ((receipt = node.getChild("receiptRequest")) != null)
        {
            receiptRequest = new ReceiptRequest();
            if (!receiptRequest.fromConfig(receipt))
                return false;
        }
        return true;
    }
}
