package com.zalrelia.message.convert.wpp;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.model.wpp.ProvisionBody;
import com.zalrelia.soap2.GatewayRequest;

/**
 * Fills the Result_Notification of a request from a report: the id of the reported push (the
 * peer's id when the report holds one, else the report's message id), the recipient (the
 * report's destination) and the report state.
 */
public final class DeliverHandler
{
	/**
	 * @return false when the request holds no Result_Notification or the report names no push
	 */
	public static boolean handle(Envelope envelope, GatewayRequest request)
	{
		if (!(request.getBody() instanceof ProvisionBody))
		{
			Logger.log("Result_Notification.handle : fail to get Result_Notification body !", 36028797287399424L);
			return false;
		}
		ProvisionBody body = (ProvisionBody) request.getBody();
		String messageId = envelope.hasAltAddr() ? envelope.getAddressInfo().getMessageId() : envelope.getMessageId();
		if (messageId == null || messageId.length() <= 0)
		{
			Logger.log("Result_Notification.handle : report(" + envelope.getId() + ") has no message id !", 36028797287399424L);
			return false;
		}
		body.setMessageId(messageId);
		body.setAddress(envelope.getDestination());
		body.setStatus(envelope.getState());
		return true;
	}
}
