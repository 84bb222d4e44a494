package com.zalrelia.message.convert.wpp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.model.wpp.PsRequestBody;
import com.zalrelia.soap2.GatewayRequest;

/**
 * Fills a message from a received WPP_PS: MessageID as its id, which the Result_Notification
 * names, provider and service, sender, recipients, content and the report request.
 */
public final class PsHandler
{
	/**
	 * @return false when the request holds no WPP_PS, or one without MessageID or Address
	 */
	public static boolean handle(Envelope envelope, GatewayRequest request)
	{
		if (!(request.getBody() instanceof PsRequestBody))
		{
			Logger.log("WPP_PS.handle : fail to get WPP_PS body !", 36028797287399424L);
			return false;
		}
		PsRequestBody body = (PsRequestBody) request.getBody();
		String messageId = body.getMessageId();
		if (messageId == null || messageId.length() <= 0)
		{
			Logger.log("WPP_PS.handle : request has no MessageID !", 36028797287399424L);
			return false;
		}
		if (body.getAddressCount() <= 0)
		{
			Logger.log("WPP_PS.handle : request(" + messageId + ") has no Address !", 36028797287399424L);
			return false;
		}
		envelope.getHeader().setTime(System.currentTimeMillis());
		envelope.setMessageId(messageId);
		ServiceInfo service = envelope.getServiceInfo();
		service.setProvider(body.getProviderId());
		service.setServiceId(body.getServiceId());
		envelope.setSourceAddress(body.getSender());
		for (int i = 0; i < body.getAddressCount(); i++)
		{
			envelope.addDestination(body.getAddressAt(i));
		}
		MessageBuilder message = envelope.getBody();
		if (message != null)
		{
			byte charset = SmsCharsetType.codeOf(body.getCharset());
			if (charset == SmsCharsetType.INVALID)
				charset = SmsCharsetType.UNICODE;
			message.setCharset(charset);
			message.setContent(bytesOf(charset, body.getContent()));
		}
		envelope.setNeedReport(body.needsNotify());
		return true;
	}

	/**
	 * Bytes of WPP content: encoded text for a text charset, decoded hex for any other.
	 */
	static byte[] bytesOf(byte charset, String content)
	{
		if (content == null)
			return null;
		switch (charset)
		{
		case SmsCharsetType.US_ASCII:
		case SmsCharsetType.UNICODE:
		case SmsCharsetType.GB2312:
			return SmsCharsetType.encodeText(charset, content);
		}
		return Hex.toBytes(content);
	}
}
