package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.header.MimeHeader;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.SubmitReq;
import com.zalrelia.soap.mime.MimeMultipart;

import java.nio.charset.Charset;
import java.time.OffsetDateTime;

/**
 * Fills a message from a received SubmitReq. Its message id is the one the gateway gave the
 * request, which the SubmitRsp returns as MessageID.
 */
public final class SubmitReqDecoder
{
	/**
	 * @return false when the request holds no SubmitReq
	 */
	public static boolean decode(Envelope env, Mm7Request request)
	{
		if (!(request.getBody() instanceof SubmitReq))
		{
			Logger.log("MM7SubmitReq.decode : fail to get SubmitReq !", 36028797287399424L);
			return false;
		}
		SubmitReq req = (SubmitReq) request.getBody();

		PacketHeader hdr = env.getHeader();
		hdr.setTime(System.currentTimeMillis());
		hdr.setSequence(request.sequence);
		env.setMessageId(hdr.getMessageId());

		env.setSourceAddress(req.getSenderAddress());
		if (env.getDestinationCount() > 0)
			env.clearDestinations();
		for (int i = 0; i < req.getRecipientCount(); i++)
		{
			env.addDestination(req.getRecipient(i));
		}

		ServiceInfo service = env.getServiceInfo();
		service.setProvider(req.getEnterpriseCode());
		service.setServiceId(req.getServiceId());
		service.setServiceCode(req.getServiceCode());
		env.getLinkInfo().setLinkId(req.getLinkedId());

		long time;
		if ((time = parseTime(req.getEarliestDeliveryTime())) > 0L)
			env.setAtTime(time);
		if ((time = parseTime(req.getExpiryDate())) > 0L)
			env.setValidTime(time);
		env.setNeedReport(req.isDeliveryReport());

		extract(request.getAttachment(), env);
		return true;
	}

	/**
	 * Puts the content of an attachment into the message body: text in UTF-16BE, gb2312 or
	 * us-ascii as it is, text in another charset as unicode, anything else as binary. Of a
	 * multipart content the first text part is taken, else the first part.
	 */
	public static void extract(MimeMultipart part, Envelope env)
	{
		if (part == null)
			return;
		while (part.getPartCount() > 0)
		{
			MimeMultipart text = null;
			for (int i = 0; i < part.getPartCount() && text == null; i++)
			{
				if (MimeTypes.isTextType(part.getPart(i).getContentType()))
					text = part.getPart(i);
			}
			part = (text != null) ? text : part.getPart(0);
		}
		MessageBuilder body = env.getBody();
		if (body == null)
		{
			body = new MessageBuilder();
			env.setBody(body);
		}
		byte[] content = part.getContent();
		byte charset = SmsCharsetType.BINARY;
		if (MimeTypes.isTextType(part.getContentType()) && content != null)
		{
			MimeHeader header = part.getHeaders().getHeader("Content-Type");
			String name = header.getParameter("charset");
			if (name == null || name.equalsIgnoreCase("us-ascii"))
			{
				charset = SmsCharsetType.US_ASCII;
			}
			else if (name.equalsIgnoreCase("UTF-16BE"))
			{
				charset = SmsCharsetType.UNICODE;
			}
			else if (name.equalsIgnoreCase("gb2312"))
			{
				charset = SmsCharsetType.GB2312;
			}
			else
			{
				try
				{
					content = Unicoder.toUcs2Bytes(new String(content, Charset.forName(name)));
					charset = SmsCharsetType.UNICODE;
				}
				catch (RuntimeException e)
				{
					Logger.log("MM7SubmitReq.decode : unknown charset(" + name + ") !", 9007199523176448L);
				}
			}
		}
		body.setCharset(charset);
		body.setContent(content);
	}

	/**
	 * A time MM7 writes (ISO 8601), 0 when absent or unreadable.
	 */
	static long parseTime(String text)
	{
		if (text == null || text.length() <= 0)
			return 0L;
		try
		{
			return OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli();
		}
		catch (RuntimeException e)
		{
			return 0L;
		}
	}
}
