package com.zalrelia.message.mm7.codec;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.protocol.mm7.DeliveryReportReq;
import com.zalrelia.protocol.mm7.Mm7ServerNotice;

/**
 * Fills a report from a received DeliveryReportReq: its message id is the MessageID of the
 * reported message, which pairs it with that message.
 */
public final class DeliveryReportReqDecoder
{
	/**
	 * @return false when the request holds no DeliveryReportReq
	 */
	public static boolean decode(Envelope env, Mm7Request request)
	{
		if (!(request.getBody() instanceof DeliveryReportReq))
		{
			Logger.log("MM7DeliveryReportReq.decode : fail to get DeliveryReportReq !", 36028797287399424L);
			return false;
		}
		DeliveryReportReq req = (DeliveryReportReq) request.getBody();
		fill(env, req, stateOf(req.getMmStatus()));
		return true;
	}

	/**
	 * Fills a report from a notice with the given state.
	 */
	static void fill(Envelope env, Mm7ServerNotice req, String state)
	{
		env.getHeader().setTime(System.currentTimeMillis());
		env.setReport(true);
		env.setReportMessageId(env.getHeader().getMessageId());
		env.setMessageId(req.getMessageId());
		env.getAddressInfo().setMessageId(req.getMessageId());
		// addressed as the message it reports: from its sender to its recipient
		env.setSourceAddress(req.getSender());
		if (env.getDestinationCount() > 0)
			env.clearDestinations();
		if (req.getRecipient() != null)
			env.addDestination(req.getRecipient());
		env.setState(state);
		long time = SubmitReqDecoder.parseTime(req.getTimeStamp());
		env.setDeadline((time > 0L) ? time : System.currentTimeMillis());
		env.getReportStatus().setMessageId(req.getMessageId());
		env.getReportStatus().setComment(req.getStatusText());
	}

	/**
	 * Report state of an MMStatus: Retrieved and Forwarded DELIVRD, Expired EXPIRED, Rejected
	 * REJECTD, any other UNDELIV.
	 */
	private static String stateOf(String status)
	{
		if ("Retrieved".equalsIgnoreCase(status) || "Forwarded".equalsIgnoreCase(status))
			return "DELIVRD";
		if ("Expired".equalsIgnoreCase(status))
			return "EXPIRED";
		if ("Rejected".equalsIgnoreCase(status))
			return "REJECTD";
		return "UNDELIV";
	}
}
