/*
 * Builds the notifyMessageReceptionResponse element: toConfig takes the node the base class builds
 * and sets the ns2 prefix on each of its direct children before returning it.
 */
package com.zalrelia.cuc.soap.message;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.message.NotifyMessageReceptionResponseBase;

import java.util.Enumeration;

/**
 * Every direct child gets the ns2 prefix, matching what CUCEnvelope declares for notification
 * bodies.
 */
public final class NotifyMessageReceptionResponse extends NotifyMessageReceptionResponseBase
{

    public NotifyMessageReceptionResponse()
    {
        super("ns2", "notifyMessageReceptionResponse");
    }

    public final Config toConfig()
    {
        Config node = super.toConfig();
        String prefix = "ns2";
        Config child;
        // The update clause runs after each pass of the body, so every child fetched by
        // nextElement gets its prefix before the next test; a node without children leaves the
        // loop at once.
        for (Enumeration e = node.children(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (Config) e.nextElement();

        return node;
    }
}
