package com.zalrelia.servlet;

import com.zalrelia.Hex;

/**
 * HTML pieces the admin pages share: the navigation bar, the form rows and the page shown for an
 * unknown node.
 */
public final class ServletHtml
{
    /**
     * Navigation bar with a link to the center's root page.
     * @param root true on a page at the root (the node pages), false on a page under /servlet/
     */
    public static String header(boolean root)
    {
        return "<p><a href=\"" + (root ? "./" : "../") + "\">首页</a></p><hr>\r\n";
    }

    public static String getNavigation(boolean root) { return header(root); }

    /**
     * Text field row; value may be null.
     */
    public static String inputRow(String name, String value, String label, int size)
    {
        return "<tr><td width=\"30%\"><p align=\"right\">" + label + "</td>\r\n"
            + "<td width=\"70%\"><input type=\"text\" name=\"" + name + "\" value=\""
            + escape(value) + "\" size=\"" + size + "\"></td></tr>\r\n";
    }

    public static String textRow(String name, String value, String label, int size) { return inputRow(name, value, label, size); }

    /**
     * Drop-down row; each option's value is its text.
     */
    public static String selectRow(String name, String label, String[] options)
    {
        StringBuffer html = new StringBuffer();
        html.append("<tr><td width=\"30%\"><p align=\"right\">").append(label).append("</td>\r\n");
        html.append("<td width=\"70%\"><select name=\"").append(name).append("\">\r\n");
        for (int i = 0; i < options.length; i++)
            html.append("<option value=\"").append(escape(options[i])).append("\">").append(options[i]).append("</option>\r\n");
        html.append("</select></td></tr>\r\n");
        return html.toString();
    }

    /**
     * Two radio buttons posting "true" or "false".
     */
    public static String booleanRow(String name, boolean value, String label, String trueText, String falseText)
    {
        return "<tr><td width=\"30%\"><p align=\"right\">" + label + "</td>\r\n"
            + "<td width=\"70%\"><input type=\"radio\" name=\"" + name + "\" value=\"true\"" + (value ? " checked" : "") + ">" + trueText
            + " <input type=\"radio\" name=\"" + name + "\" value=\"false\"" + (value ? "" : " checked") + ">" + falseText
            + "</td></tr>\r\n";
    }

    public static String nodeNotFound(int nodeID)
    {
        return "<p>找不到节点(" + Hex.toHex(nodeID) + ") !</p>\r\n";
    }

    public static String errorPage(int nodeID) { return nodeNotFound(nodeID); }

    /**
     * Text put back into an attribute value, so the echoed parameters keep their quotes and tags.
     */
    private static String escape(String text)
    {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
