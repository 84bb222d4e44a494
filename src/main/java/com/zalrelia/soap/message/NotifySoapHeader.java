/*
 * Maps a notify-style SOAP header between its inherited string fields and a Config tree named
 * NotifySOAPHeader under the "tns" prefix. toConfig starts from the base class tree, adds one
 * child per non-empty field and then gives every child the prefix. fromConfig runs the base parse
 * first and reads each field back only if that succeeds. dump prints the base output followed by
 * one quoted line per field.
 */
package com.zalrelia.soap.message;

import com.zalrelia.Constants;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;
import java.util.Enumeration;

public final class NotifySoapHeader extends SoapHeader {

	public NotifySoapHeader() {
		super("tns", "NotifySOAPHeader");
	}

	/**
	 * Null and empty fields are both skipped, so an empty string is absent from the produced tree
	 * and fromConfig later asks for it with null as the default.
	 */
	public Config toConfig() {
		Config header = super.toConfig();
		if (san != null && san.length() > 0) {
			header.put("SAN", san);
		}
		if (spId != null && spId.length() > 0) {
			header.put("spId", spId);
		}
		if (spRevId != null && spRevId.length() > 0) {
			header.put("spRevId", spRevId);
		}
		if (spPassword != null && spPassword.length() > 0) {
			// The password field is written under the key "spRevpassword", the same key fromConfig
			// reads it back from.
			header.put("spRevpassword", spPassword);
		}
		if (timeStamp != null && timeStamp.length() > 0) {
			header.put("timeStamp", timeStamp);
		}
		if (productId != null && productId.length() > 0) {
			header.put("productId", productId);
		}
		if (oa != null && oa.length() > 0) {
			header.put("OA", oa);
		}
		if (linkId != null && linkId.length() > 0) {
			header.put("linkId", linkId);
		}
		// all header children live in the "tns" namespace
		for (Enumeration en = header.children(); en.hasMoreElements();) {
			Config node = (Config) en.nextElement();
			node.setPrefix("tns");
		}
		// The prefix loop runs after every put, so children from super.toConfig also get "tns"; a
		// child added after the loop would be returned without it.
		return header;
	}

	public boolean fromConfig(Config header) {
		// When the base parse fails, false is returned before any field is touched, so earlier
		// values stay in place.
		if (!super.fromConfig(header)) {
			return false;
		}
		san = header.getString("\\SAN", null);
		spId = header.getString("\\spId", null);
		spRevId = header.getString("\\spRevId", null);
		spPassword = header.getString("\\spRevpassword", null);
		timeStamp = header.getString("\\timeStamp", null);
		productId = header.getString("\\productId", null);
		oa = header.getString("\\OA", null);
		linkId = header.getString("\\linkId", null);
		return true;
	}

	public void dump(PrintWriter writer) {
		super.dump(writer);
		// A null field prints as "null" inside the quotes, because StringBuffer.append writes a
		// null string that way.
		StringBuffer buff = new StringBuffer();
		buff.append("\tSAN = \"").append(san).append("\"").append(Constants.NEWLINE);
		buff.append("\tspId = \"").append(spId).append("\"").append(Constants.NEWLINE);
		buff.append("\tspRevId = \"").append(spRevId).append("\"").append(Constants.NEWLINE);
		buff.append("\tspPassword = \"").append(spPassword).append("\"").append(Constants.NEWLINE);
		buff.append("\ttimeStamp = \"").append(timeStamp).append("\"").append(Constants.NEWLINE);
		buff.append("\tproductId = \"").append(productId).append("\"").append(Constants.NEWLINE);
		buff.append("\tOA = \"").append(oa).append("\"").append(Constants.NEWLINE);
		buff.append("\tlinkId = \"").append(linkId).append("\"").append(Constants.NEWLINE);
		writer.print(buff.toString());
	}
}
