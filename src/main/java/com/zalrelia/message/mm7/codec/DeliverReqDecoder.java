/*
 * Stamps the envelope header with the receive time and the request's sequence, takes the header's
 * message id as the message id, replaces the destinations with the recipients, sets the service
 * code and link id, then extracts the attachment into the body.
 */
package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.DeliverReq;

/**
 * Fills a message from a received DeliverReq.
 */
public final class DeliverReqDecoder
{
	/**
	 * @return false when the request holds no DeliverReq
	 */
	public static boolean decode(Envelope env, Mm7Request request)
	{
		if (!(request.getBody() instanceof DeliverReq))
		{
			Logger.log("MM7DeliverReq.decode : fail to get DeliverReq !", 36028797287399424L);
			return false;
		}
		DeliverReq req = (DeliverReq) request.getBody();

		PacketHeader hdr = env.getHeader();
		hdr.setTime(System.currentTimeMillis());
		hdr.setSequence(request.sequence);
		env.setMessageId(hdr.getMessageId());

		env.setSourceAddress(req.getSender());
		if (env.getDestinationCount() > 0)
			env.clearDestinations();
		for (int i = 0; i < req.getRecipientCount(); i++)
		{
			env.addDestination(req.getRecipient(i));
		}
		env.getServiceInfo().setServiceCode(req.getServiceCode());
		env.getLinkInfo().setLinkId(req.getLinkedId());

		SubmitReqDecoder.extract(request.getAttachment(), env);
		return true;
	}
}
