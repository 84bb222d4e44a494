package com.zalrelia.servlet.action;

import com.zalrelia.servlet.adapter.Node;

import java.util.Vector;

/**
 * Finds the node a page's nodeID names among the trees of the running centers' admin pages.
 */
public final class NodeLookup
{
    private static final Vector roots = new Vector();

    public static void add(Node root)
    {
        roots.addElement(root);
    }

    public static void remove(Node root)
    {
        roots.removeElement(root);
    }

    /**
     * @return the node whose hash code is nodeID, or null
     */
    public static Node findNode(int nodeID)
    {
        Object[] list = roots.toArray();
        for (int i = 0; i < list.length; i++)
        {
            Node node = ((Node) list[i]).findNode(nodeID);
            if (node != null)
                return node;
        }
        return null;
    }

    public static Node lookup(int nodeID) { return findNode(nodeID); }
}
