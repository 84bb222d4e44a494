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
 * Fills the WPP_PS of a request from a message: its id as MessageID, provider and service, sender,
 * recipients, content and whether a Result_Notification is asked for. The id is also kept as the
 * peer's id of the message, which the Result_Notification names.
 */
public final class SubmitHandler
{
	/**
	 * @return false when the request holds no WPP_PS or the message has no recipient
	 */
	public static boolean handle(Envelope envelope, GatewayRequest request)
	{
		if (!(request.getBody() instanceof PsRequestBody))
		{
			Logger.log("WPP_PS.handle : fail to get WPP_PS body !", 36028797287399424L);
			return false;
		}
		PsRequestBody body = (PsRequestBody) request.getBody();
		if (envelope.getDestinationCount() <= 0)
		{
			Logger.log("WPP_PS.handle : message(" + envelope.getId() + ") has no recipient !", 36028797287399424L);
			return false;
		}
		body.setMessageId(envelope.getMessageId());
		ServiceInfo service = envelope.getServiceInfo();
		body.setProviderId(service.getProvider());
		body.setServiceId(service.getServiceId());
		body.setSender(envelope.getSourceAddress());
		for (int i = 0; i < envelope.getDestinationCount(); i++)
		{
			body.addAddress(envelope.getDestinationAt(i));
		}
		MessageBuilder message = envelope.getBody();
		if (message != null)
		{
			body.setCharset(SmsCharsetType.nameOf(message.getCharset()));
			body.setContent(textOf(message.getCharset(), message.getContent()));
		}
		body.setNotifyRequested(envelope.isNeedReport());
		envelope.getAddressInfo().setMessageId(envelope.getMessageId());
		return true;
	}

	/**
	 * Content as WPP carries it: the text of a text charset (us-ascii, unicode, gb2312), hex for
	 * any other; null without content.
	 */
	static String textOf(byte charset, byte[] content)
	{
		if (content == null)
			return null;
		switch (charset)
		{
		case SmsCharsetType.US_ASCII:
		case SmsCharsetType.UNICODE:
		case SmsCharsetType.GB2312:
			return SmsCharsetType.decodeText(charset, content);
		}
		return Hex.toHex(content);
	}
}
