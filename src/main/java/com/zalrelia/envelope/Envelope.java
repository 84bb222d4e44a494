package com.zalrelia.envelope;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

/**
 * Root of the XML envelopes an HTTP message carries: the body element and the charset of the
 * XML. Subclasses write and read the whole document (getXml/setXml) in their own dialect.
 */
public abstract class Envelope
{
	private String encoding = "utf-8";

	private Message body;

	/** charset of the XML (prolog and bytes) */
	public final String getEncoding()
	{
		return encoding;
	}

	/** */
	public final String getCharset()
	{
		return getEncoding();
	}

	public final void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public final Message getBody()
	{
		return body;
	}

	public final void setBody(Message body)
	{
		this.body = body;
	}

	/**
	 * The body as an element, null without a body.
	 */
	protected final Config buildBody()
	{
		return (body != null) ? body.toConfig() : null;
	}

	/**
	 * Reads the body from the element; false without a body.
	 */
	protected final boolean parseBody(Config node)
	{
		return (body != null) ? body.fromConfig(node) : false;
	}

	/**
	 * The document in bytes of the encoding, null on failure.
	 */
	public abstract byte[] getXml();

	/**
	 * Reads the document; false when it is not one of this dialect.
	 */
	public abstract boolean setXml(byte[] xml);
}
