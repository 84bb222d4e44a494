package com.zalrelia.soap.provision.msmp;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.model.Message;
import com.zalrelia.parlay.FaultBase;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.soap.XmlDocument;

import java.util.Enumeration;

/**
 * SOAP 1.1 envelope of the MSMP provisioning messages: the TransactionID header entry and one
 * request or response body in the MSMP schema, which starts with MsgType and Version. Parsing
 * matches local names, so any prefixes are read; the first element of Body picks the body class.
 */
public class ProvisionEnvelope extends Envelope
{
	/** namespace of the MSMP schema */
	public static final String NAMESPACE = "http://www.chinaunicom.com/MSMP/schemas/";

	/** Version of the bodies written */
	public static final String VERSION = "1.0.0";

	/** TransactionID of the header, null without one */
	public String transactionId;

	public byte[] getXml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<SOAP-ENV:Header>");
		sb.append("<TransactionID xmlns=\"").append(NAMESPACE).append("\"");
		if (transactionId != null && transactionId.length() > 0)
		{
			sb.append(">").append(transactionId).append("</TransactionID>");
		}
		else
		{
			sb.append("/>");
		}
		sb.append("</SOAP-ENV:Header>");
		sb.append("<SOAP-ENV:Body>");
		Config dob = buildBody();
		if (dob != null)
		{
			// a Fault belongs to the envelope's namespace and has no MsgType
			if (!(getBody() instanceof FaultBase))
			{
				dob.setAttribute("xmlns", NAMESPACE);
				dob.insertElement(0, "Version", VERSION);
				dob.insertElement(0, "MsgType", dob.getName());
			}
			sb.append(dob.toXml());
		}
		sb.append("</SOAP-ENV:Body>");
		sb.append("</SOAP-ENV:Envelope>");
		try
		{
			return sb.toString().getBytes(getEncoding());
		}
		catch (Exception e)
		{
			Logger.log("ProvisionEnvelope.getXml : " + e.getMessage() + " !", 36046389205008384L);
		}
		return null;
	}

	/**
	 * Reads TransactionID and the first element of Body, whose name picks the body class.
	 */
	public boolean setXml(byte[] xml)
	{
		XmlDocument document = new XmlDocument();
		if (!document.load(xml))
		{
			Logger.log("ProvisionEnvelope.setXml : fail to load xml !", 36046389205008384L);
			return false;
		}
		Config root = document.getRoot();
		if (!root.getName().equals("Envelope"))
		{
			Logger.log("ProvisionEnvelope.setXml : " + root.getName() + " is not a SOAP envelope !", 36046389205008384L);
			return false;
		}
		Config header = root.getChild("Header");
		if (header != null)
		{
			transactionId = header.getString("\\TransactionID", null);
		}
		Config body = root.getChild("Body");
		Enumeration e = (body != null) ? body.children() : null;
		if (e == null || !e.hasMoreElements())
		{
			Logger.log("ProvisionEnvelope.setXml : fail to get body !", 36046389205008384L);
			return false;
		}
		Config dob = (Config) e.nextElement();
		Message message = createBody(dob.getName());
		if (message == null)
		{
			Logger.log("ProvisionEnvelope.setXml : unknown body(" + dob.getName() + ") !", 36046389205008384L);
			return false;
		}
		setBody(message);
		if (!parseBody(dob))
		{
			Logger.log("ProvisionEnvelope.setXml : invalid body(" + dob.getName() + ") !", 36046389205008384L);
			return false;
		}
		return true;
	}

	/**
	 * The body class of an element name, null for a name the MSMP provisioning does not define.
	 */
	private static Message createBody(String name)
	{
		if (name.equals("SubscribeServiceReq") || name.equals("UnSubscribeServiceReq")
				|| name.equals("SyncOrderRelationReq"))
			return new ProvisionRequest(name);
		if (name.equals("SubscribeServiceResp") || name.equals("UnSubscribeServiceResp")
				|| name.equals("SyncOrderRelationResp"))
			return new ProvisionResponse(name);
		if (name.equals("Fault"))
			return new ServiceFault();
		return null;
	}
}
