package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.DeliverReq;
import com.zalrelia.soap.mime.MimeMultipart;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

/**
 * Fills the DeliverReq of a request from a message: sender, recipients, link and the content as
 * an attachment. The message id is the TransactionID.
 */
public final class DeliverReqEncoder
{
	/**
	 * @return false when the request holds no DeliverReq or the message has no sender
	 */
	public static boolean encode(Envelope env, Mm7Request packet)
	{
		if (!(packet.getBody() instanceof DeliverReq))
		{
			Logger.log("MM7DeliverReq.encode : fail to get DeliverReq !", 36028797287399424L);
			return false;
		}
		DeliverReq req = (DeliverReq) packet.getBody();

		String sender = env.getSourceAddress();
		if (sender == null || sender.length() <= 0)
		{
			Logger.log("MM7DeliverReq.encode : message(" + env.getId() + ") has no sender !", 36028797287399424L);
			return false;
		}
		req.setSender(sender);
		for (int i = 0; i < env.getDestinationCount(); i++)
		{
			req.addRecipient(env.getDestinationAt(i));
		}
		req.setLinkedId(env.getLinkInfo().getLinkId());
		req.setTimeStamp(SubmitReqEncoder.formatTime(System.currentTimeMillis()));

		MimeMultipart part = SubmitReqEncoder.attach(env.getBody());
		if (part != null)
		{
			req.setContentId(part.getContentId());
			packet.setAttachment(part);
		}

		((Mm7EnvelopeBase) packet.getMessageEnvelope()).setTransactionId(env.getMessageId());
		return true;
	}
}
