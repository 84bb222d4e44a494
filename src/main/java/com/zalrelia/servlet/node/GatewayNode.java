package com.zalrelia.servlet.node;

import com.zalrelia.Hex;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.servlet.adapter.Node;

import java.util.Arrays;
import java.util.Properties;

/**
 * Node of one gateway of the center: its page shows the gateway's statistics and links to the
 * action pages (servlet/action) that put messages into it. The subclasses pick the actions.
 */
public abstract class GatewayNode extends Node
{
    private GatewayBase gateway;
    private String kind;
    private String[] actions;

    /**
     * @param kind label of the node after the gateway's name
     * @param actions class names of the action pages
     */
    protected GatewayNode(Node parent, GatewayBase gateway, String kind, String[] actions)
    {
        super(parent);

        this.gateway = gateway;
        this.kind = kind;
        this.actions = actions;
    }

    public final GatewayBase getGateway()
    {
        return gateway;
    }

    protected final String getTitle()
    {
        return gateway.getName() + " : " + kind;
    }

    public final String renderPage(String baseUrl)
    {
        StringBuffer html = new StringBuffer();

        Properties statistics = new Properties();
        gateway.putStatistics(statistics);
        Object[] keys = statistics.keySet().toArray();
        Arrays.sort(keys);

        html.append("<table border='1'>\r\n");
        for (int i = 0; i < keys.length; i++)
            html.append("<tr><td>").append(keys[i]).append("</td><td>").append(statistics.get(keys[i])).append("</td></tr>\r\n");
        html.append("</table>\r\n");

        html.append("<ul>\r\n");
        for (int i = 0; i < actions.length; i++)
        {
            html.append("<li><a href=\"").append(baseUrl).append("/servlet/").append(actions[i])
                .append("?nodeID=").append(Hex.toHex(hashCode())).append("\">")
                .append(actions[i].substring(actions[i].lastIndexOf('.') + 1)).append("</a></li>\r\n");
        }
        html.append("</ul>\r\n");

        return html.toString();
    }
}
