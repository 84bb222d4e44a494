package com.zalrelia.message.codec.sgip;

import com.zalrelia.Hex;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.sgip.StatusCodes;
import com.zalrelia.packet.sgip.StatusResponse;

/**
 * Records an SGIP Submit_Resp, Deliver_Resp or Report_Resp on the transmitted Envelope: sequence,
 * result and its text, and the id the message is known by on the link, the request's sequence
 * number without the node id, (MMDDhhmmss << 32 | counter) as hex; a Report on a Submit refers to
 * that id.
 */
public final class ResponseCodec
{
	private ResponseCodec()
	{
	}

	public static boolean decode(Envelope envelope, StatusResponse response)
	{
		AddressInfo info;
		String id;

		id = Hex.toHex(((long)response.seqHigh << 32) | (response.sequence & 0xFFFFFFFFL));

		info = envelope.getAddressInfo();
		info.setTimestamp(System.currentTimeMillis());
		info.setSequence(response.sequence);
		info.setMessageId(id);
		info.setResult(response.status);
		info.setDescription(StatusCodes.getMessage(response.status));

		envelope.setMessageId(id);

		return (true);
	}
}
