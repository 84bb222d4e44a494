/*
 * Converts the notification header's inherited fields to and from a Config tree, adding them after
 * whatever the SoapHeader base class writes or reads. toConfig and fromConfig use the same element
 * names, so the fields survive a round trip, except that empty strings come back as null. dump
 * prints every field but hides the password.
 */
package com.zalrelia.cuc.soap;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;
import java.util.Enumeration;

public final class NotifySOAPHeader extends SoapHeader
{

    public NotifySOAPHeader()
    {
        super("tns", "NotifySOAPHeader");
    }

    /**
     * Each field becomes a child element only when it is non-null and non-empty; for example, a
     * null linkId and an empty OA both leave their elements out.
     */
    public final Config toConfig()
    {
        Config node = super.toConfig();
        if (spNumber != null && spNumber.length() > 0)
            node.addString("SPNumber", spNumber);
        if (spId != null && spId.length() > 0)
            node.addString("spId", spId);
        if (spPassword != null && spPassword.length() > 0)
            node.addString("spPassword", spPassword);
        if (timeStamp != null && timeStamp.length() > 0)
            node.addString("timeStamp", timeStamp);
        if (productId != null && productId.length() > 0)
            node.addString("productId", productId);
        if (oa != null && oa.length() > 0)
            node.addString("OA", oa);
        if (linkId != null && linkId.length() > 0)
            node.addString("linkId", linkId);
        // Every child, including those from super.toConfig(), gets the tns prefix that CUCEnvelope
        // declares.
        String prefix = "tns";
        Config child;
        for (Enumeration e = node.children(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (Config) e.nextElement();

        return node;
    }

    /**
     * The base class must accept the node first; then each field is read by its element name, and
     * a missing element sets that field to null instead of keeping its old value.
     */
    public final boolean fromConfig(Config node)
    {
        if (!super.fromConfig(node))
            return false;
        spNumber = node.getString("\\SPNumber", null);
        spId = node.getString("\\spId", null);
        spPassword = node.getString("\\spPassword", null);
        timeStamp = node.getString("\\timeStamp", null);
        productId = node.getString("\\productId", null);
        oa = node.getString("\\OA", null);
        linkId = node.getString("\\linkId", null);
        return true;
    }

    public final void dump(PrintWriter out)
    {
        super.dump(out);
        out.println(new StringBuffer().append("\tSPNumber = \"").append(spNumber).append("\"").toString());
        out.println(new StringBuffer().append("\tspId = \"").append(spId).append("\"").toString());
        // A set password prints as six asterisks and an unset one as the text null, so the dump
        // shows whether a password was given without revealing it.
        out.println(new StringBuffer().append("\tspPassword = \"").append(spPassword == null ? null : "******").append("\"").toString());
        out.println(new StringBuffer().append("\ttimeStamp = \"").append(timeStamp).append("\"").toString());
        out.println(new StringBuffer().append("\tproductId = \"").append(productId).append("\"").toString());
        out.println(new StringBuffer().append("\tOA = \"").append(oa).append("\"").toString());
        out.println(new StringBuffer().append("\tlinkId = \"").append(linkId).append("\"").toString());
    }
}
