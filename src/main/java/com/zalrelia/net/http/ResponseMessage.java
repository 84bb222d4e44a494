package com.zalrelia.net.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.http.HttpPacketTypes;

/**
 * An HTTP response with its status code (200 unless given). The default body is the XML of the
 * envelope as text/plain.
 */
public class ResponseMessage extends ResponseMeta
{
	private int statusCode = 200;

	public ResponseMessage()
	{
		super();
		this.commandId = HttpPacketTypes.RESPONSE;
	}

	/**
	 * @param status HTTP status code
	 */
	public ResponseMessage(int status)
	{
		this();
		this.statusCode = status;
	}

	/**
	 * A response as read.
	 */
	public ResponseMessage(ResponseMeta meta)
	{
		super(meta);
	}

	/** HTTP status code */
	public final int getStatus()
	{
		return statusCode;
	}

	public final void setStatus(int status)
	{
		this.statusCode = status;
	}

	public void encodeBody() throws PacketException
	{
		startLine = ResponseMeta.formatStatusLine(this, getStatus());
		writeEnvelope();
	}

	public void decodeBody() throws PacketException
	{
		setStatus(ResponseMeta.parseStatusLine(this));
		readEnvelope();
	}
}
