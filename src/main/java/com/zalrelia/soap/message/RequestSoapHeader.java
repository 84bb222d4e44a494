/*
 * Maps a request-style SOAP header between its inherited fields and a Config tree named
 * RequestSOAPHeader under the "tns" prefix. It writes the password under "spPassword", adds FA,
 * transactionId and transEnd, and always emits multicastMessaging. toConfig fills the tree on top
 * of the base class output and prefixes all children last. fromConfig parses the base first and
 * reads the fields only after that succeeds, and dump prints the base output followed by each
 * field.
 */
package com.zalrelia.soap.message;

import com.zalrelia.Constants;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.SoapHeader;

import java.io.PrintWriter;
import java.util.Enumeration;

public final class RequestSoapHeader extends SoapHeader {

	public RequestSoapHeader() {
		super("tns", "RequestSOAPHeader");
	}

	/**
	 * Optional string fields appear only when non-null and non-empty, while transEnd and
	 * multicastMessaging are written in every case.
	 */
	public Config toConfig() {
		Config header = super.toConfig();
		if (san != null && san.length() > 0) {
			header.put("SAN", san);
		}
		if (spId != null && spId.length() > 0) {
			header.put("spId", spId);
		}
		if (spPassword != null && spPassword.length() > 0) {
			header.put("spPassword", spPassword);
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
		if (fa != null && fa.length() > 0) {
			header.put("FA", fa);
		}
		if (linkId != null && linkId.length() > 0) {
			header.put("linkId", linkId);
		}
		if (transactionId != null && transactionId.length() > 0) {
			header.put("transactionId", transactionId);
		}
		if (transEnd != null && transEnd.length() > 0) {
			header.put("transEnd", transEnd);
		} else {
			// With transEnd null or "", an integer child of -1 is added instead, so the produced
			// header always carries a transEnd element.
			header.addInt("transEnd", -1);
		}
		// The boolean goes out even when false, unlike the string fields, which are dropped when
		// empty.
		header.putBoolean("multicastMessaging", multicastMessaging);
		// all header children live in the "tns" namespace
		for (Enumeration en = header.children(); en.hasMoreElements();) {
			Config node = (Config) en.nextElement();
			node.setPrefix("tns");
		}
		return header;
	}

	public boolean fromConfig(Config header) {
		// On a failed base parse, false is returned and no field is overwritten.
		if (!super.fromConfig(header)) {
			return false;
		}
		san = header.getString("\\SAN", null);
		spId = header.getString("\\spId", null);
		spPassword = header.getString("\\spPassword", null);
		timeStamp = header.getString("\\timeStamp", null);
		productId = header.getString("\\productId", null);
		oa = header.getString("\\OA", null);
		fa = header.getString("\\FA", null);
		linkId = header.getString("\\linkId", null);
		transactionId = header.getString("\\transactionId", null);
		transEnd = header.getString("\\transEnd", null);
		// A missing multicastMessaging entry reads as false, the default passed here.
		multicastMessaging = header.getBoolean("\\multicastMessaging", false);
		return true;
	}

	public void dump(PrintWriter writer) {
		super.dump(writer);
		StringBuffer buff = new StringBuffer();
		buff.append("\tSAN = \"").append(san).append("\"").append(Constants.NEWLINE);
		buff.append("\tspId = \"").append(spId).append("\"").append(Constants.NEWLINE);
		buff.append("\tspPassword = \"").append(spPassword).append("\"").append(Constants.NEWLINE);
		buff.append("\ttimeStamp = \"").append(timeStamp).append("\"").append(Constants.NEWLINE);
		buff.append("\tproductId = \"").append(productId).append("\"").append(Constants.NEWLINE);
		buff.append("\tOA = \"").append(oa).append("\"").append(Constants.NEWLINE);
		buff.append("\tFA = \"").append(fa).append("\"").append(Constants.NEWLINE);
		buff.append("\ttransactionId = \"").append(transactionId).append("\"").append(Constants.NEWLINE);
		buff.append("\ttransEnd = \"").append(transEnd).append("\"").append(Constants.NEWLINE);
		buff.append("\tlinkId = \"").append(linkId).append("\"").append(Constants.NEWLINE);
		// multicastMessaging is printed without quotes because it is a boolean rather than a
		// string.
		buff.append("\tmulticastMessaging = ").append(multicastMessaging).append(Constants.NEWLINE);
		writer.print(buff.toString());
	}
}
