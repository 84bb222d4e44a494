/*
 * Gives the sendMessage response body the ns3 prefix and its element name, then re-prefixes each
 * child of the base-built tree with ns3, the namespace CUCEnvelope declares for this body name.
 */
package com.zalrelia.cuc.soap.message;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.message.SendMessageResponseBase;

import java.util.Enumeration;

public final class SendMessageResponse extends SendMessageResponseBase
{

    public SendMessageResponse()
    {
        super("ns3", "sendMessageResponse");
    }

    public final Config toConfig()
    {
        Config node = super.toConfig();
        String prefix = "ns3";
        Config child;
        for (Enumeration e = node.children(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (Config) e.nextElement();

        return node;
    }
}
