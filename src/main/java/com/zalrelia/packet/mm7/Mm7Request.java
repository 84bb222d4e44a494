package com.zalrelia.packet.mm7;

import com.zalrelia.Logger;
import com.zalrelia.envelope.Envelope;
import com.zalrelia.header.MimeHeader;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.model.Message;
import com.zalrelia.net.http.RequestMessage;
import com.zalrelia.net.meta.ResponseMeta;
import com.zalrelia.packet.PacketException;
import com.zalrelia.protocol.mm7.Mm7Message;
import com.zalrelia.protocol.mm7.StatusCode;
import com.zalrelia.soap.mime.MimeMultipart;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;
import com.zalrelia.soap.multipart.SoapMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An MM7 request posted over HTTP: a SOAP envelope (Mm7EnvelopeBase) as text/xml, or with the
 * content of the message as an attachment, SOAP with attachments (multipart/related, the
 * envelope first). A request whose envelope reads but whose body is invalid keeps its command
 * and gets the status VALIDATION_ERROR, so the peer is answered with a Fault.
 */
public class Mm7Request extends RequestMessage
{
	private MimeMultipart attachment;

	public Mm7Request()
	{
		super();
	}

	/**
	 * A request as read.
	 */
	public Mm7Request(ResponseMeta meta)
	{
		super(meta);
	}

	protected Envelope createEnvelope()
	{
		return new Mm7EnvelopeBase();
	}

	/** the MIME part holding the content, null without content */
	public final MimeMultipart getAttachment()
	{
		return attachment;
	}

	public final void setAttachment(MimeMultipart attachment)
	{
		this.attachment = attachment;
	}

	/** charset of the envelope's XML */
	public final void setCharset(String charset)
	{
		getMessageEnvelope().setEncoding(charset);
	}

	/** MM7Version of the body, null without an MM7 body */
	public final String getVersion()
	{
		Message body = getBody();
		return (body instanceof Mm7Message) ? ((Mm7Message) body).getVersion() : null;
	}

	public final void setVersion(String version)
	{
		Message body = getBody();
		if (body instanceof Mm7Message)
			((Mm7Message) body).setVersion(version);
	}

	public void encodeBody() throws PacketException
	{
		startLine = ResponseMeta.formatRequestLine(this, getUri());
		writeSoap(this, attachment);
	}

	public void decodeBody() throws PacketException
	{
		setUri(ResponseMeta.parseRequestLine(this));
		attachment = readSoap(this);
	}

	/**
	 * Writes the envelope as the body, with the attachment (if any) after it in a
	 * multipart/related, and sets Content-Type and Content-Length.
	 */
	static void writeSoap(ResponseMeta message, MimeMultipart attachment) throws PacketException
	{
		Envelope envelope = message.getMessageEnvelope();
		byte[] xml = envelope.getXml();
		if (xml == null || xml.length <= 0)
		{
			throw new PacketException("fail to get xml of envelope");
		}
		String type = "text/xml; charset=" + envelope.getCharset();
		if (attachment == null)
		{
			message.setHeader("Content-Type", type);
			message.writeBytes(xml);
		}
		else
		{
			String id = "soap-" + Long.toHexString(System.nanoTime());
			MimeMultipart soap = new MimeMultipart();
			soap.setContentType(type);
			soap.setContentId(id);
			soap.setContent(xml);

			SoapMultipart multipart = new SoapMultipart();
			multipart.setContentType("multipart/related; type=\"text/xml\"; boundary=\"=_" + id
					+ "\"; start=\"<" + id + ">\"");
			multipart.addPart(soap);
			multipart.addPart(attachment);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				multipart.writeStream(out);
			}
			catch (IOException e)
			{
				throw new PacketException("fail to write attachment(" + e.getMessage() + ")");
			}
			message.setHeader("Content-Type", multipart.getContentType());
			message.writeBytes(out.toByteArray());
		}
		message.setHeader("Content-Length", Integer.toString(message.size()));
	}

	/**
	 * Reads the body into the envelope: the whole body, or the root part (start, else the first)
	 * of a multipart.
	 *
	 * @return the first other part of a multipart, null without one
	 */
	static MimeMultipart readSoap(ResponseMeta message) throws PacketException
	{
		byte[] buf = message.readRemaining();
		if (buf == null || buf.length <= 0)
		{
			throw new PacketException("fail to get body of MM7 message");
		}
		String type = message.getHeader("Content-Type");
		byte[] xml = buf;
		MimeMultipart attachment = null;
		if (MimeTypes.isMultipart(type))
		{
			SoapMultipart multipart = new SoapMultipart();
			multipart.setContentType(type);
			try
			{
				multipart.parseStream(new ByteArrayInputStream(buf));
			}
			catch (IOException e)
			{
				throw new PacketException("fail to read multipart(" + e.getMessage() + ")");
			}
			MimeHeader header = multipart.getHeaders().getHeader("Content-Type");
			String start = header.getParameter("start");
			if (start != null && start.startsWith("<") && start.endsWith(">"))
				start = start.substring(1, start.length() - 1);
			xml = null;
			for (int i = 0; i < multipart.getPartCount(); i++)
			{
				MimeMultipart part = multipart.getPart(i);
				if (xml == null && (start == null || start.equals(part.getContentId())))
					xml = part.getContent();
				else if (attachment == null)
					attachment = part;
			}
			if (xml == null)
			{
				throw new PacketException("fail to get SOAP part of multipart");
			}
		}
		Envelope envelope = message.getMessageEnvelope();
		if (!envelope.setXml(xml))
		{
			if (envelope.getBody() == null)
			{
				throw new PacketException("fail to set xml of envelope");
			}
			message.status = StatusCode.VALIDATION_ERROR;
			Logger.log("MM7Packet.decodeBody : invalid " + envelope.getBody().getName() + " !", 36028797287399424L);
		}
		return attachment;
	}
}
