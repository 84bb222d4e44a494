package com.zalrelia.servlet.node;

import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.servlet.adapter.Node;

/**
 * Gateway node of the subscription pages: the CSAPI order relation notification and the user's
 * subscription status.
 */
public final class SubscriptionStatusNode extends GatewayNode
{
    private static final String[] ACTIONS = {
        "com.zalrelia.servlet.action.OrderRelationUpdateNotify2",
        "com.zalrelia.servlet.action.SetUserSubscriptionStatus2",
    };

    public SubscriptionStatusNode(Node parent, GatewayBase gateway)
    {
        super(parent, gateway, "订阅状态", ACTIONS);
    }
}
