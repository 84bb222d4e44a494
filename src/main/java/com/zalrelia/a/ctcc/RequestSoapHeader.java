/*
 * Maps the fields of the request SOAP header to and from a config tree and prints them for
 * diagnostics; unlike the notification header, it has no spRevId and carries the password under
 * the element name spPassword. The element names match in both directions, so values survive the
 * round trip, except that empty strings come back as null.
 */
package com.zalrelia.a.ctcc;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;

public final class RequestSoapHeader extends SoapHeader
{

    public RequestSoapHeader()
    {
        // Written as RequestSOAPHeader under the comm3 prefix; CtccEnvelope.setXml selects this
        // class only when no NotifySOAPHeader is present.
        super("comm3","RequestSOAPHeader");
    }

	public final Config toConfig()
    {
        Config configBase;

        configBase = super.toConfig();

        // Only non-null, non-empty strings become elements; multicastMessaging is always added,
        // even when it is false.
        if (san != null && san.length() > 0)
            configBase.addElement("SAN",san);
        if (spId != null && spId.length() > 0)
            configBase.addElement("spId",spId);
        if (spPassword != null && spPassword.length() > 0)
            configBase.addElement("spPassword",spPassword);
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

        // Missing elements give null strings and a false multicastMessaging, and every field is
        // overwritten, so values from an earlier load do not survive.
        san = configBase.getString("\\SAN",null);
        spId = configBase.getString("\\spId",null);
        spPassword = configBase.getString("\\spPassword",null);
        timeStamp = configBase.getString("\\timeStamp",null);
        productId = configBase.getString("\\productId",null);
        oa = configBase.getString("\\OA",null);
        linkId = configBase.getString("\\linkId",null);
        multicastMessaging = configBase.getBoolean("\\multicastMessaging",false);

        return true;
	}

	/**
	 * Prints every field on its own tab-indented line, including multicastMessaging; null strings
	 * appear as null inside the quotes.
	 */
	public final void dump(PrintWriter out)
    {
        super.dump(out);
		StringBuffer str = new StringBuffer();
		str.append("\tSAN = \"").append(san).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tspId = \"").append(spId).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tspPassword = \"").append(spPassword).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\ttimeStamp = \"").append(timeStamp).append("\"").append(com.zalrelia.Constants.NEWLINE);
		str.append("\tproductId = \"").append(productId).append("\"").append(com.zalrelia.Constants.NEWLINE);
        str.append("\tOA = \"").append(oa).append("\"").append(com.zalrelia.Constants.NEWLINE);
     str.append("\tlinkId = \"").append(linkId).append("\"").append(com.zalrelia.Constants.NEWLINE);
    str.append("\tmulticastMessaging = ").append(multicastMessaging).append(com.zalrelia.Constants.NEWLINE);
        out.print(str.toString());
	}
}
