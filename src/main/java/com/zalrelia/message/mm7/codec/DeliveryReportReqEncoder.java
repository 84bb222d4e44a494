package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.DeliveryReportReq;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

/**
 * Fills the DeliveryReportReq of a request from a report: the MessageID of the reported message,
 * its recipient (the report's destination) and sender (its source), the time and the state as
 * MMStatus. The report
 * id is the TransactionID.
 */
public final class DeliveryReportReqEncoder
{
	/**
	 * @return false when the request holds no DeliveryReportReq or the report names no message
	 */
	public static boolean encode(Envelope env, Mm7Request packet)
	{
		if (!(packet.getBody() instanceof DeliveryReportReq))
		{
			Logger.log("MM7DeliveryReportReq.encode : fail to get DeliveryReportReq !", 36028797287399424L);
			return false;
		}
		DeliveryReportReq req = (DeliveryReportReq) packet.getBody();

		// the id the peer knows the reported message by, else the message's own id
		String messageId = env.hasAltAddr() ? env.getAddressInfo().getMessageId() : env.getMessageId();
		if (messageId == null || messageId.length() <= 0)
		{
			Logger.log("MM7DeliveryReportReq.encode : report(" + env.getId() + ") has no message id !", 36028797287399424L);
			return false;
		}
		req.setMessageId(messageId);
		// a report is addressed as the message it reports: from the sender to the recipient
		req.setRecipient(env.getDestination());
		req.setSender(env.getSourceAddress());
		long time = env.getDeadline();
		req.setTimeStamp(SubmitReqEncoder.formatTime((time > 0L) ? time : System.currentTimeMillis()));
		req.setMmStatus(statusOf(env.getState()));
		req.setStatusText(env.getState());

		((Mm7EnvelopeBase) packet.getMessageEnvelope()).setTransactionId(env.getReportMessageId());
		return true;
	}

	/**
	 * MMStatus of a report state: DELIVRD Retrieved, EXPIRED Expired, REJECTD Rejected, any other
	 * Indeterminate.
	 */
	private static String statusOf(String state)
	{
		if ("DELIVRD".equals(state))
			return "Retrieved";
		if ("EXPIRED".equals(state))
			return "Expired";
		if ("REJECTD".equals(state))
			return "Rejected";
		return "Indeterminate";
	}
}
