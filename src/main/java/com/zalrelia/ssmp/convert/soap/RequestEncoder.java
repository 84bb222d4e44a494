package com.zalrelia.ssmp.convert.soap;

import com.zalrelia.Logger;
import com.zalrelia.codec.Base64Codec;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;

/**
 * Fills a message from a received subscribe or unsubscribe request: its text is the command
 * without "Req", with the decoded FeatureStr after a ':' when there is one
 * ("SubscribeService:feature"), in UCS2 and marked PROVISION; users, service and link as
 * SyncOrderRelationEncoder fills them.
 */
public final class RequestEncoder
{
	/**
	 * @return false when the message has no body or the request has no DestUser_ID
	 */
	public static boolean encode(Envelope envelope, ProvisionRequest body)
	{
		MessageBuilder message = envelope.getBody();
		if (message == null)
		{
			Logger.log("ProvisionRequest.encode : fail to get SSMP message body !", 36028797287399424L);
			return false;
		}
		String name = body.getName();
		StringBuffer text = new StringBuffer();
		text.append(name.endsWith("Req") ? name.substring(0, name.length() - 3) : name);
		String content = body.getContent();
		if (content != null && content.length() > 0)
		{
			text.append(':').append(new String(Base64Codec.decode(content)));
		}
		message.setEncoding("unicode");
		message.setContent(Unicoder.toUcs2Bytes(text.toString()));

		MessageSender extension = message.getExtension(true);
		extension.setFlag("PROVISION", true);

		return SyncOrderRelationEncoder.encode(envelope, body);
	}
}
