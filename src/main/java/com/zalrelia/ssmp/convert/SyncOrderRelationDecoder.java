package com.zalrelia.ssmp.convert;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;
import com.zalrelia.ssmp.convert.soap.RequestDecoder;
import com.zalrelia.text.TextPayload;

/**
 * Fills the SyncOrderRelationReq of a request from a message as RequestDecoder fills a request
 * body; the TransactionID is the text of the message's header, else the message's id.
 */
public final class SyncOrderRelationDecoder
{
	/**
	 * @return false when the request holds no provisioning request body or the message has no
	 *         destination
	 */
	public static boolean decode(Envelope envelope, TextPayload packet)
	{
		if (!(packet.getBody() instanceof ProvisionRequest))
		{
			Logger.log("SyncOrderRelationReq.decode : fail to get SyncOrderRelationReq !", 36028797287399424L);
			return false;
		}
		if (!RequestDecoder.decode(envelope, (ProvisionRequest) packet.getBody()))
		{
			return false;
		}
		String text = envelope.getHeader().getText();
		packet.setText((text != null && text.length() > 0) ? text : envelope.getId());
		return true;
	}
}
