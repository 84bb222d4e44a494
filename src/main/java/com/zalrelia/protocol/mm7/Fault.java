package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

import java.util.Enumeration;

/**
 * SOAP Fault of MM7 (sent with HTTP 500): faultcode, faultstring and the MM7 error response in
 * detail. A fault with a 3xxx (server error) code is the server's, any other the client's.
 */
public final class Fault extends Message
{
	/** namespace of the SOAP 1.1 envelope */
	public static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

	private ErrorDetail detail;

	public Fault()
	{
		super("env", "Fault");
	}

	public final ErrorDetail getDetail()
	{
		return detail;
	}

	public final void setDetail(ErrorDetail detail)
	{
		this.detail = detail;
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		node.setAttribute("xmlns:env", SOAP_ENVELOPE);
		String code = (detail != null) ? detail.getCode() : null;
		node.addElement("faultcode", (code != null && code.startsWith("3")) ? "env:Server" : "env:Client");
		String text = (detail != null) ? detail.getDescription() : null;
		node.addElement("faultstring", (text != null) ? text : "Server Error");
		if (detail != null)
		{
			Config value = new Config("detail");
			Config error = detail.toConfig();
			error.setAttribute("xmlns", Mm7EnvelopeBase.NAMESPACE);
			value.addChild(error);
			node.addChild(value);
		}
		return node;
	}

	/**
	 * The detail is the first element under detail; a fault without one keeps a null detail.
	 */
	public final boolean fromConfig(Config node)
	{
		detail = null;
		Config value = node.getChild("detail");
		if (value != null)
		{
			Enumeration e = value.children();
			if (e.hasMoreElements())
			{
				Config error = (Config) e.nextElement();
				ErrorDetail item = new ErrorDetail(error.getName());
				if (item.fromConfig(error))
					detail = item;
			}
		}
		return node.getString("\\faultcode", null) != null;
	}
}
