/*
 * Maps four inherited header fields to and from text children placed directly under a
 * NotifySOAPHeader element, adds a default namespace on output, and lists the same fields in dump
 * for diagnostics.
 */
package com.zalrelia.soap;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;

/**
 * Unlike NetcomSecurityHeader, the fields are direct children of this header. spId and spPassword
 * travel as SPrevID and SPrevPassword.
 */
public final class NotifySoapHeader extends SoapHeader {
	public NotifySoapHeader() {
		super("NotifySOAPHeader");
	}

	/**
	 * Each field is overwritten with what getText returns, using null as the default when the
	 * child is absent, unlike NetcomSecurityHeader, which leaves fields unchanged when its wrapper
	 * element is missing.
	 */
	public final boolean fromConfig(Config element) {
		if (!super.fromConfig(element))
			return false;
		spId = element.getText("\\SPrevID", null);
		spPassword = element.getText("\\SPrevPassword", null);
		timeStamp = element.getText("\\TimeStamp", null);
		productId = element.getText("\\ServiceID", null);
		return true;
	}

	/**
	 * Null and empty values produce no element, so the output can be a bare header carrying only
	 * the namespace attribute.
	 */
	public final Config toConfig() {
		final Config element;
		element = super.toConfig();
		element.setAttribute("xmlns",
				"http://www.csapi.org/schema/parlayx/common/v2_0");
		if (spId != null && spId.length() > 0)
			element.addText("SPrevID", spId);
		if (spPassword != null && spPassword.length() > 0)
			element.addText("SPrevPassword", spPassword);
		if (timeStamp != null && timeStamp.length() > 0)
			element.addText("TimeStamp", timeStamp);
		if (productId != null && productId.length() > 0)
			element.addText("ServiceID", productId);
		return element;
	}

	public final void dump(PrintWriter out) {
		super.dump(out);
		out.println("\tServiceID = \"" + productId + "\"");
		out.println("\tSPrevID = \"" + spId + "\"");
		out.println("\tSPrevPassword = \"" + spPassword + "\"");
		out.println("\tTimeStamp = \"" + timeStamp + "\"");
	}
}
