/*
 * Gives the message-reception notification body the ns2 prefix and its element name, then
 * re-prefixes each child of the base-built tree with ns2 to match the namespace CUCEnvelope
 * declares for it.
 */
package com.zalrelia.cuc.soap.message;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.message.NotifyMessageReceptionBase;

import java.util.Enumeration;

public final class NotifyMessageReception extends NotifyMessageReceptionBase
{

    public NotifyMessageReception()
    {
        super("ns2", "notifyMessageReception");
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
