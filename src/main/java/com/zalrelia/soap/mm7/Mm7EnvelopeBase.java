package com.zalrelia.soap.mm7;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.model.Message;
import com.zalrelia.protocol.mm7.DeliverReq;
import com.zalrelia.protocol.mm7.DeliverRsp;
import com.zalrelia.protocol.mm7.DeliveryReportReq;
import com.zalrelia.protocol.mm7.DeliveryReportRsp;
import com.zalrelia.protocol.mm7.ErrorDetail;
import com.zalrelia.protocol.mm7.Fault;
import com.zalrelia.protocol.mm7.ReadReplyReq;
import com.zalrelia.protocol.mm7.ReadReplyRsp;
import com.zalrelia.protocol.mm7.SubmitReq;
import com.zalrelia.protocol.mm7.SubmitRsp;
import com.zalrelia.soap.XmlDocument;

import java.util.Enumeration;

/**
 * SOAP 1.1 envelope of MM7 (REL-5-MM7-1-2): the TransactionID header entry and one MM7 body.
 * Parsing matches local names, so any prefixes are read; writing uses env for the envelope and
 * the MM7 schema as the body's default namespace.
 */
public class Mm7EnvelopeBase extends Envelope
{
	/** namespace of the MM7 schema */
	public static final String NAMESPACE = "http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2";

	protected TransactionId transactionId;

	/** TransactionID, null without one */
	public final String getTransactionId()
	{
		return (transactionId != null) ? transactionId.getValue() : null;
	}

	/** null removes the TransactionID */
	public void setTransactionId(String value)
	{
		if (value == null)
		{
			transactionId = null;
			return;
		}
		transactionId = new TransactionId();
		transactionId.setValue(value);
	}

	public byte[] getXml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(getEncoding()).append("\"?>");
		sb.append("<env:Envelope xmlns:env=\"").append(Fault.SOAP_ENVELOPE).append("\">");
		sb.append("<env:Header>");
		sb.append("<mm7:TransactionID xmlns:mm7=\"").append(NAMESPACE).append("\" env:mustUnderstand=\"1\"");
		String id = getTransactionId();
		if (id != null && id.length() > 0)
		{
			sb.append(">").append(id).append("</mm7:TransactionID>");
		}
		else
		{
			sb.append("/>");
		}
		sb.append("</env:Header>");
		sb.append("<env:Body>");
		Config dob = buildBody();
		if (dob != null)
		{
			// a Fault belongs to the envelope's namespace and declares it itself
			if (!(getBody() instanceof Fault))
				dob.setAttribute("xmlns", NAMESPACE);
			sb.append(dob.toXml());
		}
		sb.append("</env:Body>");
		sb.append("</env:Envelope>");
		try
		{
			return sb.toString().getBytes(getEncoding());
		}
		catch (Exception e)
		{
			Logger.log("MM7Envelope.getXml : " + e.getMessage() + " !", 36046389205008384L);
		}
		return null;
	}

	/**
	 * Reads TransactionID and the first element of Body, whose name picks the body class. The
	 * body is set before it is read, so a body that fails to read still names its command.
	 */
	public final boolean setXml(byte[] xml)
	{
		XmlDocument document = new XmlDocument();
		if (!document.load(xml))
		{
			Logger.log("MM7Envelope.setXml : fail to load xml !", 36046389205008384L);
			return false;
		}
		Config root = document.getRoot();
		if (!root.getName().equals("Envelope"))
		{
			Logger.log("MM7Envelope.setXml : " + root.getName() + " is not a SOAP envelope !", 36046389205008384L);
			return false;
		}
		Config header = root.getChild("Header");
		if (header != null)
		{
			setTransactionId(header.getString("\\TransactionID", null));
		}
		Config body = root.getChild("Body");
		Enumeration e = (body != null) ? body.children() : null;
		if (e == null || !e.hasMoreElements())
		{
			Logger.log("MM7Envelope.setXml : fail to get body !", 36046389205008384L);
			return false;
		}
		Config dob = (Config) e.nextElement();
		Message message = createBody(dob.getName());
		if (message == null)
		{
			Logger.log("MM7Envelope.setXml : unknown body(" + dob.getName() + ") !", 36046389205008384L);
			return false;
		}
		setBody(message);
		if (!parseBody(dob))
		{
			Logger.log("MM7Envelope.setXml : invalid body(" + dob.getName() + ") !", 36046389205008384L);
			return false;
		}
		return true;
	}

	/**
	 * The body class of an element name, null for a name MM7 does not define here.
	 */
	private static Message createBody(String name)
	{
		if (name.equals("SubmitReq"))
			return new SubmitReq();
		if (name.equals("SubmitRsp"))
			return new SubmitRsp();
		if (name.equals("DeliverReq"))
			return new DeliverReq();
		if (name.equals("DeliverRsp"))
			return new DeliverRsp();
		if (name.equals("DeliveryReportReq"))
			return new DeliveryReportReq();
		if (name.equals("DeliveryReportRsp"))
			return new DeliveryReportRsp();
		if (name.equals("ReadReplyReq"))
			return new ReadReplyReq();
		if (name.equals("ReadReplyRsp"))
			return new ReadReplyRsp();
		if (name.equals("RSErrorRsp") || name.equals("VASPErrorRsp"))
			return new ErrorDetail(name);
		if (name.equals("Fault"))
			return new Fault();
		return null;
	}
}
