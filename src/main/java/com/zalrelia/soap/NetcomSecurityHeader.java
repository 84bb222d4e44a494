/*
 * Reads and writes a header whose fields sit inside a nested NetcomSecurityHeader element, with
 * the SP identifier and password grouped under an SPToken child. fromConfig and toConfig mirror
 * each other over the same seven inherited fields, and dump prints those fields for diagnostics.
 */
package com.zalrelia.soap;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;

public final class NetcomSecurityHeader extends SoapHeader {
	public NetcomSecurityHeader() {
		super("ns1", "SecurityHeader");
	}

	/**
	 * The base class is parsed first and its failure ends the parse. A missing
	 * NetcomSecurityHeader child leaves every field as it was but still returns true, and a
	 * missing SPToken leaves only spId and spPassword untouched.
	 */
	public final boolean fromConfig(Config element) {
		if (!super.fromConfig(element))
			return false;
		final Config securityHeader;
		securityHeader = element.getChild("NetcomSecurityHeader");
		if (securityHeader != null) {
			final Config spToken;
			spToken = securityHeader.getChild("SPToken");
			if (spToken != null) {
				spId = spToken.getText("\\SPID", null);
				spPassword = spToken.getText("\\password", null);
			}
			timeStamp = securityHeader.getText("\\TimeStamp", null);
			// productId travels on the wire as ServiceID.
			productId = securityHeader.getText("\\ServiceID", null);
			oa = securityHeader.getText("\\OA", null);
			fa = securityHeader.getText("\\FA", null);
			linkId = securityHeader.getText("\\LinkID", null);
		}
		return true;
	}

	/**
	 * Child order is fixed as SPToken, TimeStamp, ServiceID, OA, FA, LinkID. Null and empty
	 * strings are treated alike and omitted, so an empty value that was read in is not written
	 * back out.
	 */
	public final Config toConfig() {
		final Config element;
		element = super.toConfig();
		final Config securityHeader;
		securityHeader = new Config("NetcomSecurityHeader");
		securityHeader.setPrefix("ns2");
		final Config spToken;
		// SPToken is always added, even when both SPID and spPassword are null or empty and it ends
		// up with no children.
		spToken = new Config("SPToken");
		spToken.setPrefix("ns2");
		if (spId != null && spId.length() > 0)
			spToken.addChild(new Config("ns2", "SPID", spId));
		if (spPassword != null && spPassword.length() > 0)
			spToken.addChild(new Config("ns2", "password", spPassword));
		securityHeader.addChild(spToken);
		if (timeStamp != null && timeStamp.length() > 0)
			securityHeader.addChild(new Config("ns2", "TimeStamp", timeStamp));
		if (productId != null && productId.length() > 0)
			securityHeader
					.addChild(new Config("ns2", "ServiceID", productId));
		if (oa != null && oa.length() > 0)
			securityHeader.addChild(new Config("ns2", "OA", oa));
		if (fa != null && fa.length() > 0)
			securityHeader.addChild(new Config("ns2", "FA", fa));
		if (linkId != null && linkId.length() > 0)
			securityHeader.addChild(new Config("ns2", "LinkID", linkId));
		element.addChild(securityHeader);
		return element;
	}

	/**
	 * Null fields print as the word null inside the quotes.
	 */
	public final void dump(PrintWriter out) {
		super.dump(out);
		out.println("\tSPID = \"" + spId + "\"");
		out.println("\tpassword = \"" + spPassword + "\"");
		out.println("\tTimeStamp = \"" + timeStamp + "\"");
		out.println("\tServiceID = \"" + productId + "\"");
		out.println("\tOA = \"" + oa + "\"");
		out.println("\tFA = \"" + fa + "\"");
		out.println("\tLinkID = \"" + linkId + "\"");
	}
}
