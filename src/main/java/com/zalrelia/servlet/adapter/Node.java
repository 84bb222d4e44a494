package com.zalrelia.servlet.adapter;

import com.zalrelia.Hex;
import com.zalrelia.center.DominatorCenter;

/**
 * Node of a center's admin page tree: the root (CenterServletAdapter) and the gateway nodes
 * under it. A page names a node by the hex of its identity hash code (the nodeID parameter), so
 * nodes are made once and kept.
 */
public abstract class Node
{
    private DominatorCenter center;
    private Node parent;

    /**
     * Root node of a center.
     */
    protected Node(DominatorCenter center)
    {
        this.center = center;
    }

    protected Node(Node parent)
    {
        this.center = parent.getCenter();
        this.parent = parent;
    }

    public final DominatorCenter getCenter()
    {
        return center;
    }

    /**
     * Text of the node's link in the page headers.
     */
    protected abstract String getTitle();

    /**
     * Nodes below this one; none by default.
     */
    protected Node[] getChildren()
    {
        return new Node[0];
    }

    /**
     * @return this node or the node below it whose hash code is nodeID, or null
     */
    public final Node findNode(int nodeID)
    {
        if (hashCode() == nodeID)
            return this;

        Node[] children = getChildren();
        for (int i = 0; i < children.length; i++)
        {
            Node node = children[i].findNode(nodeID);
            if (node != null)
                return node;
        }
        return null;
    }

    /**
     * Link to the node's own page (the root page with its nodeID).
     */
    public final String getLink(String baseUrl)
    {
        return baseUrl + "/?nodeID=" + Hex.toHex(hashCode());
    }

    /**
     * Path from the root to this node, each step a link to its page.
     */
    public final String renderHeader(String baseUrl)
    {
        StringBuffer html = new StringBuffer();
        for (Node node = this; node != null; node = node.parent)
        {
            html.insert(0, "<a href=\"" + node.getLink(baseUrl) + "\">" + node.getTitle() + "</a>");
            if (node.parent != null)
                html.insert(0, " &gt; ");
        }
        return "<h3>" + html + "</h3>\r\n";
    }

    public final String render(String baseUrl) { return renderHeader(baseUrl); }

    /**
     * Body of the node's own page.
     */
    public abstract String renderPage(String baseUrl);
}
