package com.zalrelia.soap;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;

/**
 * Unlike NetcomSecurityHeader, the fields are direct children of this header. spId and password
 * travel as SPrevID and SPrevPassword.
 */
public final class NotifySoapHeader extends SoapHeader {
	public NotifySoapHeader() {
		super("NotifySOAPHeader");
	}

	public final boolean parseElement(Config element) {
		if (!super.parseElement(element))
			return false;
		spId = element.getText("\\SPrevID", null);
		password = element.getText("\\SPrevPassword", null);
		timeStamp = element.getText("\\TimeStamp", null);
		serviceId = element.getText("\\ServiceID", null);
		return true;
	}

	public final Config toElement() {
		final Config element;
		element = super.toElement();
		// The default namespace is set on the header element itself, so its unprefixed children
		// inherit it.
		element.setAttribute("xmlns",
				"http://www.csapi.org/schema/parlayx/common/v2_0");
		// Null and empty values are omitted.
		if (spId != null && spId.length() > 0)
			element.addText("SPrevID", spId);
		if (password != null && password.length() > 0)
			element.addText("SPrevPassword", password);
		if (timeStamp != null && timeStamp.length() > 0)
			element.addText("TimeStamp", timeStamp);
		if (serviceId != null && serviceId.length() > 0)
			element.addText("ServiceID", serviceId);
		return element;
	}

	public final void printFields(PrintWriter out) {
		super.printFields(out);
		out.println("\tServiceID = \"" + serviceId + "\"");
		out.println("\tSPrevID = \"" + spId + "\"");
		out.println("\tSPrevPassword = \"" + password + "\"");
		out.println("\tTimeStamp = \"" + timeStamp + "\"");
	}
}
