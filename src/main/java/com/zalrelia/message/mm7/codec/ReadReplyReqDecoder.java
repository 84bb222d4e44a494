package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.ReadReplyReq;

/**
 * Fills a report from a received ReadReplyReq; its state is the MMStatus (Read, Deleted ...).
 */
public final class ReadReplyReqDecoder
{
	/**
	 * @return false when the request holds no ReadReplyReq
	 */
	public static boolean decode(Envelope env, Mm7Request request)
	{
		if (!(request.getBody() instanceof ReadReplyReq))
		{
			Logger.log("MM7ReadReplyReq.decode : fail to get ReadReplyReq !", 36028797287399424L);
			return false;
		}
		ReadReplyReq req = (ReadReplyReq) request.getBody();
		DeliveryReportReqDecoder.fill(env, req, req.getMmStatus());
		return true;
	}
}
