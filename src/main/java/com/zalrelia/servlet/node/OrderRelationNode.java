package com.zalrelia.servlet.node;

import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.servlet.adapter.Node;

/**
 * Gateway node of the order relation page (subscribe, unsubscribe, on demand).
 */
public final class OrderRelationNode extends GatewayNode
{
    private static final String[] ACTIONS = {
        "com.zalrelia.servlet.action.OrderRelationUpdateNotify3",
    };

    public OrderRelationNode(Node parent, GatewayBase gateway)
    {
        super(parent, gateway, "定购关系", ACTIONS);
    }
}
