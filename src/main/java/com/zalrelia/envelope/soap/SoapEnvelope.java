/*
 * Converts a WPP message to and from a SOAP 1.1 document. getXml writes the prolog with the
 * current encoding, SOAP-ENV Envelope and Body elements, and the element buildBody returns, then
 * encodes the text in that same encoding. setXml loads the bytes, checks the root and its Body,
 * picks a body class from the first Body child through createBody, stores it with setBody and
 * fills it through parseBody.
 */
package com.zalrelia.envelope.soap;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.model.Message;
import com.zalrelia.model.wpp.NotificationResponseBody;
import com.zalrelia.model.wpp.ProvisionBody;
import com.zalrelia.model.wpp.PsRequestBody;
import com.zalrelia.model.wpp.PsResponseBody;
import com.zalrelia.soap.XmlDocument;

import java.util.Enumeration;

/**
 * SOAP 1.1 envelope of the WPP messages: no header, one body (WPP_PS, WPP_PS_RESPONSE,
 * Result_Notification, Result_Notification_Response). Parsing matches local names, so any
 * prefixes are read; the first element of Body picks the body class.
 */
public final class SoapEnvelope extends Envelope
{
	public final byte[] getXml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<SOAP-ENV:Body>");
		// Without a body the Body element is written empty, so the envelope is still complete.
		Config dob = buildBody();
		if (dob != null)
		{
			sb.append(dob.toXml());
		}
		sb.append("</SOAP-ENV:Body>");
		sb.append("</SOAP-ENV:Envelope>");
		try
		{
			// An encoding name the JVM does not know makes getBytes throw, which is caught below
			// and gives null.
			return sb.toString().getBytes(getEncoding());
		}
		catch (Exception e)
		{
			Logger.log("SoapEnvelope.getXml : " + e.getMessage() + " !", 36046389205008384L);
		}
		return null;
	}

	public final boolean setXml(byte[] xml)
	{
		XmlDocument document = new XmlDocument();
		if (!document.load(xml))
		{
			Logger.log("SoapEnvelope.setXml : fail to load xml !", 36046389205008384L);
			return false;
		}
		Config root = document.getRoot();
		if (!root.getName().equals("Envelope"))
		{
			Logger.log("SoapEnvelope.setXml : " + root.getName() + " is not a SOAP envelope !", 36046389205008384L);
			return false;
		}
		Config body = root.getChild("Body");
		// A missing Body and a Body with no children both end in the same failure below.
		Enumeration e = (body != null) ? body.children() : null;
		if (e == null || !e.hasMoreElements())
		{
			Logger.log("SoapEnvelope.setXml : fail to get body !", 36046389205008384L);
			return false;
		}
		// Only the first child of Body is read; any siblings after it are ignored.
		Config dob = (Config) e.nextElement();
		Message message = createBody(dob.getName());
		if (message == null)
		{
			Logger.log("SoapEnvelope.setXml : unknown body(" + dob.getName() + ") !", 36046389205008384L);
			return false;
		}
		// The body must be stored before parsing because parseBody reads into the stored body;
		// when parsing fails, the new body stays set.
		setBody(message);
		if (!parseBody(dob))
		{
			Logger.log("SoapEnvelope.setXml : invalid body(" + dob.getName() + ") !", 36046389205008384L);
			return false;
		}
		return true;
	}

	/**
	 * The body class of an element name, null for a name WPP does not define.
	 */
	private static Message createBody(String name)
	{
		// Names compare case-sensitively, so an element named wpp_ps gives null.
		if (name.equals("WPP_PS"))
			return new PsRequestBody();
		if (name.equals("WPP_PS_RESPONSE"))
			return new PsResponseBody();
		if (name.equals("Result_Notification"))
			return new ProvisionBody();
		if (name.equals("Result_Notification_Response"))
			return new NotificationResponseBody();
		return null;
	}
}
