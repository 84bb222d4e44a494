package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.SubmitReq;
import com.zalrelia.soap.mime.MimeMultipart;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Fills the SubmitReq of a request from a message: sender, recipients, service, link, times,
 * report flag, and the content as an attachment. The message's id is the TransactionID.
 */
public final class SubmitReqEncoder
{
	/**
	 * @return false when the request holds no SubmitReq or the message has no recipient
	 */
	public static boolean encode(Envelope env, Mm7Request packet)
	{
		if (!(packet.getBody() instanceof SubmitReq))
		{
			Logger.log("MM7SubmitReq.encode : fail to get SubmitReq !", 36028797287399424L);
			return false;
		}
		SubmitReq req = (SubmitReq) packet.getBody();

		req.setSenderAddress(env.getSourceAddress());
		req.setShortCode(env.getSourceAddress());
		for (int i = 0; i < env.getDestinationCount(); i++)
		{
			req.addRecipient(env.getDestinationAt(i));
		}
		if (req.getRecipientCount() <= 0)
		{
			Logger.log("MM7SubmitReq.encode : message(" + env.getId() + ") has no recipient !", 36028797287399424L);
			return false;
		}

		ServiceInfo service = env.getServiceInfo();
		req.setEnterpriseCode(service.getProvider());
		req.setServiceId(service.getServiceId());
		req.setServiceCode(service.getServiceCode());
		req.setLinkedId(env.getLinkInfo().getLinkId());

		req.setTimeStamp(formatTime(System.currentTimeMillis()));
		if (env.getAtTime() > 0L)
			req.setEarliestDeliveryTime(formatTime(env.getAtTime()));
		if (env.getValidTime() > 0L)
			req.setExpiryDate(formatTime(env.getValidTime()));
		req.setDeliveryReport(env.isNeedReport());

		MimeMultipart part = attach(env.getBody());
		if (part != null)
		{
			req.setContentId(part.getContentId());
			packet.setAttachment(part);
		}

		((Mm7EnvelopeBase) packet.getMessageEnvelope()).setTransactionId(env.getId());
		return true;
	}

	/**
	 * The content of a message body as a MIME part: text/plain in the charset of the body
	 * (unicode as UTF-16BE), other content as application/octet-stream. null without content.
	 */
	public static MimeMultipart attach(MessageBuilder body)
	{
		if (body == null || body.getContent() == null)
			return null;
		String type;
		switch (body.getCharset())
		{
		case SmsCharsetType.UNICODE:
			type = "text/plain; charset=UTF-16BE";
			break;
		case SmsCharsetType.GB2312:
			type = "text/plain; charset=gb2312";
			break;
		case SmsCharsetType.US_ASCII:
			type = "text/plain; charset=us-ascii";
			break;
		default:
			type = "application/octet-stream";
		}
		MimeMultipart part = new MimeMultipart();
		part.setContentType(type);
		part.setContentId("mm7-content");
		part.setContent(body.getContent());
		return part;
	}

	/**
	 * A time as MM7 writes it (ISO 8601 with the local offset).
	 */
	static String formatTime(long millis)
	{
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
				Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).withNano(0));
	}
}
