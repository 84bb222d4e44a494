/*
 * Maps the fields of the notification SOAP header to and from a config tree and prints them for
 * diagnostics. toConfig and fromConfig use the same element names, so a header written by one is
 * read back by the other with the same values, except that empty strings come back as null.
 */
package com.zalrelia.a.ctcc;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;

public final class NotifySoapHeader extends SoapHeader
{

    public NotifySoapHeader()
    {
      // The header is written as NotifySOAPHeader under the comm3 prefix, which the envelope
      // declares for the SMS and multimedia operations.
      super("comm3","NotifySOAPHeader");
    }

	public final Config toConfig()
    {
        Config configBase;

        configBase = super.toConfig();

        // Each string field becomes an element only when it is non-null and non-empty, so absent
        // values leave no empty tags; multicastMessaging is always written.
        if (san != null && san.length() > 0)
            configBase.addElement("SAN",san);
        if (spId != null && spId.length() > 0)
            configBase.addElement("spId",spId);
        if (spRevId != null && spRevId.length() > 0)
            configBase.addElement("spRevId",spRevId);
        // The spPassword field is written under the element name spRevpassword, and fromConfig
        // reads that same name back.
        if (spPassword != null && spPassword.length() > 0)
            configBase.addElement("spRevpassword",spPassword);
        if (timeStamp != null && timeStamp.length() > 0)
            configBase.addElement("timeStamp",timeStamp);
        if (productId != null && productId.length() > 0)
            configBase.addElement("productId",productId);
        if (oa != null && oa.length() > 0)
            configBase.addElement("OA",oa);
        if (linkId != null && linkId.length() > 0)
            configBase.addElement("linkId",linkId);
        configBase.addBoolean("multicastMessaging", multicastMessaging);

        return configBase;
	}

	public final boolean fromConfig(Config configBase)
    {
        if (!super.fromConfig(configBase))
            return false;

        // An absent element yields null for a string field and false for multicastMessaging, and
        // every field is overwritten on each call.
        san = configBase.getString("\\SAN",null);
        spId = configBase.getString("\\spId",null);
        spRevId = configBase.getString("\\spRevId",null);
        spPassword = configBase.getString("\\spRevpassword",null);
        timeStamp = configBase.getString("\\timeStamp",null);
        productId = configBase.getString("\\productId",null);
        oa = configBase.getString("\\OA",null);
        linkId = configBase.getString("\\linkId",null);
        multicastMessaging = configBase.getBoolean("\\multicastMessaging",false);

        return true;
	}

	/**
	 * Prints the eight string fields, one per tab-indented line, with a null value shown as null
	 * inside the quotes.
	 */
	public final void dump(PrintWriter out)
    {
        super.dump(out);
		StringBuffer str = new StringBuffer();
		str.append("\tSAN = \"").append(san).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tspId = \"").append(spId).append("\"").append(com.zalrelia.Constants.NEWLINE);
    str.append("\tspRevId = \"").append(spRevId).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tspRevpassword = \"").append(spPassword).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\ttimeStamp = \"").append(timeStamp).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tproductId = \"").append(productId).append("\"").append(com.zalrelia.Constants.NEWLINE);
        str.append("\tOA = \"").append(oa).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tlinkId = \"").append(linkId).append("\"").append(com.zalrelia.Constants.NEWLINE);
        out.print(str.toString());
	}
}
