package com.zalrelia.message.convert.wpp;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.model.wpp.ProvisionBody;
import com.zalrelia.soap2.GatewayRequest;

/**
 * Fills a report from a received Result_Notification. MessageID names the push as it was sent,
 * id@domain; the id before '@' is the peer's id the push was kept under, which pairs the report
 * with it. Address is the report's destination and Status its state.
 */
public final class ResultHandler
{
	/**
	 * @return false when the request holds no Result_Notification, or one without MessageID
	 */
	public static boolean handle(Envelope envelope, GatewayRequest request)
	{
		if (!(request.getBody() instanceof ProvisionBody))
		{
			Logger.log("Result_Notification.handle : fail to get Result_Notification body !", 36028797287399424L);
			return false;
		}
		ProvisionBody body = (ProvisionBody) request.getBody();
		String messageId = body.getMessageId();
		if (messageId == null || messageId.length() <= 0)
		{
			Logger.log("Result_Notification.handle : request has no MessageID !", 36028797287399424L);
			return false;
		}
		int at = messageId.indexOf('@');
		if (at > 0)
			messageId = messageId.substring(0, at);
		long now = System.currentTimeMillis();
		envelope.getHeader().setTime(now);
		envelope.setReport(true);
		envelope.getAddressInfo().setMessageId(messageId);
		envelope.getReportStatus().setMessageId(messageId);
		if (body.getAddress() != null)
			envelope.addDestination(body.getAddress());
		envelope.setState(body.getStatus());
		envelope.setDeadline(now);
		return true;
	}
}
