package com.zalrelia.net.http;

import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.http.HttpPacketTypes;

/**
 * An HTTP request (POST unless read otherwise) to a URI. The default body is the XML of the
 * envelope as text/plain.
 */
public class RequestMessage extends ResponseMeta
{
	private String uri;

	public RequestMessage()
	{
		super();
		this.commandId = HttpPacketTypes.POST;
	}

	/**
	 * A request as read.
	 */
	public RequestMessage(ResponseMeta meta)
	{
		super(meta);
	}

	/** the target: a path, or an absolute URL the request is sent to */
	public final String getUri()
	{
		return uri;
	}

	public final void setUri(String uri)
	{
		this.uri = uri;
	}

	public void encodeBody() throws PacketException
	{
		startLine = ResponseMeta.formatRequestLine(this, getUri());
		writeEnvelope();
	}

	public void decodeBody() throws PacketException
	{
		setUri(ResponseMeta.parseRequestLine(this));
		readEnvelope();
	}
}
