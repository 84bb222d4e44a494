package com.zalrelia.servlet.node;

import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.servlet.adapter.Node;

/**
 * Gateway node of the SMS service pages: send, reception and receipt notifications, order
 * relation by message, service consume.
 */
public final class ServiceNode extends GatewayNode
{
    private static final String[] ACTIONS = {
        "com.zalrelia.servlet.action.SendSms",
        "com.zalrelia.servlet.action.NotifySmsReception",
        "com.zalrelia.servlet.action.NotifySmsDeliveryReceipt",
        "com.zalrelia.servlet.action.OrderRelationUpdateNotify",
        "com.zalrelia.servlet.action.ServiceConsumeNotify",
    };

    public ServiceNode(Node parent, GatewayBase gateway)
    {
        super(parent, gateway, "短信服务", ACTIONS);
    }
}
