/*
 * Converts the request header's inherited fields to and from a Config tree after the SoapHeader
 * base class does its part, and dump prints them for diagnostics. Beyond the fields of the
 * notification header it carries FA, sessionId, sessionEnd and groupMessaging, and it maps
 * productId to a serviceId element.
 */
package com.zalrelia.cuc.soap;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;
import java.util.Enumeration;

public final class  RequestSOAPHeader extends SoapHeader
{

    public RequestSOAPHeader()
    {
        super("tns", "RequestSOAPHeader");
    }

    /**
     * Optional string fields are added only when non-empty, but sessionEnd and groupMessaging are
     * always written, so a header with every field null still yields sessionEnd 0 and
     * groupMessaging false.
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
        // productId travels under the serviceId element name, and fromConfig reads it back from
        // serviceId, so both names must change together.
        if (productId != null && productId.length() > 0)
            node.addString("serviceId", productId);
        if (oa != null && oa.length() > 0)
            node.addString("OA", oa);
        if (fa != null && fa.length() > 0)
            node.addString("FA", fa);
        if (linkId != null && linkId.length() > 0)
            node.addString("linkId", linkId);
        if (sessionId != null && sessionId.length() > 0)
            node.addString("sessionId", sessionId);
        // An unset or empty sessionEnd is written as the integer 0 instead of being left out.
        if (sessionEnd != null && sessionEnd.length() > 0)
            node.addString("sessionEnd", sessionEnd);
        else
            node.addInt("sessionEnd", 0);
        node.addBoolean("groupMessaging", groupMessaging);
        // Every child, including those from super.toConfig(), gets the tns prefix that CUCEnvelope
        // declares.
        String prefix = "tns";
        Config child;
        for (Enumeration e = node.children(); e.hasMoreElements(); child.setPrefix(prefix))
            child = (Config) e.nextElement();

        return node;
    }

    /**
     * Returns false if the base class rejects the node, leaving these fields untouched; otherwise
     * every field is overwritten, with missing strings becoming null and a missing groupMessaging
     * becoming false.
     */
    public final boolean fromConfig(Config node)
    {
        if (!super.fromConfig(node))
            return false;
        spNumber = node.getString("\\SPNumber", null);
        spId = node.getString("\\spId", null);
        spPassword = node.getString("\\spPassword", null);
        timeStamp = node.getString("\\timeStamp", null);
        productId = node.getString("\\serviceId", null);
        oa = node.getString("\\OA", null);
        fa = node.getString("\\FA", null);
        linkId = node.getString("\\linkId", null);
        sessionId = node.getString("\\sessionId", null);
        sessionEnd = node.getString("\\sessionEnd", null);
        groupMessaging = node.getBoolean("\\groupMessaging", false);
        return true;
    }

    public final void dump(PrintWriter out)
    {
        super.dump(out);
        out.println(new StringBuffer().append("\tSPNumber = \"").append(spNumber).append("\"").toString());
        out.println(new StringBuffer().append("\tspId = \"").append(spId).append("\"").toString());
        // A non-null password prints as six asterisks and a null one as the text null.
        out.println(new StringBuffer().append("\tspPassword = \"").append(spPassword == null ? null : "******").append("\"").toString());
        out.println(new StringBuffer().append("\ttimeStamp = \"").append(timeStamp).append("\"").toString());
        // The label reads productId even though the element written and read is serviceId.
        out.println(new StringBuffer().append("\tproductId = \"").append(productId).append("\"").toString());
        out.println(new StringBuffer().append("\tOA = \"").append(oa).append("\"").toString());
        out.println(new StringBuffer().append("\tFA = \"").append(fa).append("\"").toString());
        out.println(new StringBuffer().append("\tsessionId = \"").append(sessionId).append("\"").toString());
        out.println(new StringBuffer().append("\tsessionEnd = \"").append(sessionEnd).append("\"").toString());
        out.println(new StringBuffer().append("\tlinkId = \"").append(linkId).append("\"").toString());
        out.println(new StringBuffer().append("\tgroupMessaging = ").append(groupMessaging).toString());
    }
}
