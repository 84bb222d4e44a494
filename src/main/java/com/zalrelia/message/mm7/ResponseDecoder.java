package com.zalrelia.message.mm7;

import com.zalrelia.Logger;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.mm7.Mm7Response;
import com.zalrelia.protocol.mm7.DeliverRsp;
import com.zalrelia.protocol.mm7.DeliveryReportRsp;
import com.zalrelia.protocol.mm7.ReadReplyRsp;
import com.zalrelia.protocol.mm7.StatusCode;
import com.zalrelia.protocol.mm7.StatusResponse;
import com.zalrelia.protocol.mm7.SubmitRsp;

/**
 * Takes the MM7 responses into the message they answer: the result is 0 for a success status,
 * else the status code (or the status the response was read with); a SubmitRsp also gives the
 * MessageID the relay knows the message by (the peer's id, AddressInfo), which its reports name.
 */
public final class ResponseDecoder
{
	public static boolean decodeSubmitRsp(Envelope env, Mm7Response response)
	{
		if (!(response.getBody() instanceof SubmitRsp))
		{
			Logger.log("MM7Response.decode : fail to get SubmitRsp !", 36028797287399424L);
			return false;
		}
		SubmitRsp rsp = (SubmitRsp) response.getBody();
		decodeStatus(env, response, rsp);
		String messageId = rsp.getMessageId();
		if (messageId != null && messageId.length() > 0)
			env.getAddressInfo().setMessageId(messageId);
		return true;
	}

	public static boolean decodeDeliverRsp(Envelope env, Mm7Response response)
	{
		if (!(response.getBody() instanceof DeliverRsp))
		{
			Logger.log("MM7Response.decode : fail to get DeliverRsp !", 36028797287399424L);
			return false;
		}
		decodeStatus(env, response, (DeliverRsp) response.getBody());
		return true;
	}

	public static boolean decodeDeliveryReportRsp(Envelope env, Mm7Response response)
	{
		if (!(response.getBody() instanceof DeliveryReportRsp))
		{
			Logger.log("MM7Response.decode : fail to get DeliveryReportRsp !", 36028797287399424L);
			return false;
		}
		decodeStatus(env, response, (DeliveryReportRsp) response.getBody());
		return true;
	}

	public static boolean decodeReadReplyRsp(Envelope env, Mm7Response response)
	{
		if (!(response.getBody() instanceof ReadReplyRsp))
		{
			Logger.log("MM7Response.decode : fail to get ReadReplyRsp !", 36028797287399424L);
			return false;
		}
		decodeStatus(env, response, (ReadReplyRsp) response.getBody());
		return true;
	}

	private static void decodeStatus(Envelope env, Mm7Response response, StatusResponse rsp)
	{
		int code = (response.status != 0) ? response.status : rsp.getStatus();
		AddressInfo info = env.getAddressInfo();
		info.setResult(StatusCode.isSuccess(code) ? 0 : code);
		info.setDescription(rsp.getStatusText());
	}
}
