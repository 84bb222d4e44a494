package com.zalrelia.sms.convert.request;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.cmpp.FeeType;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.protocol.packet.Request;

/**
 * Fills a message from a received HCMPP CMPPSubmit, the fields HcmppGateway writes for one read
 * back: times, source and destination terminals, service and fee, the fee terminal, the report
 * flag (1 asks for a report, 2 marks a special link), the content (hex) and the CMPP sender
 * values (msg_id, pk_total, pk_number, registered_delivery).
 */
public final class RequestConverter
{
	/**
	 * @return false when the message has no body, or the request no dest_terminal_id or no
	 *         msg_content
	 */
	public static boolean convert(Envelope envelope, Request request)
	{
		PacketHeader header = envelope.getHeader();
		header.setTime(System.currentTimeMillis());
		header.setSequence(request.sequence);
		header.setPriority(request.msgLevel);
		// the id the CMPPSubmitResponse gives back (set by the gateway) is the message's own id; a
		// report names it
		envelope.setMessageId(header.getMessageId());

		String time = request.get("at_time");
		if (time != null && time.length() >= 10)
			envelope.setAtTime(TimeUtil.parse(time));
		time = request.get("valid_time");
		if (time != null && time.length() >= 10)
			envelope.setValidTime(TimeUtil.parse(time));

		envelope.setSourceAddress(request.get("src_terminal_id"));
		if (envelope.getDestinationCount() > 0)
			envelope.clearDestinations();
		int count = request.getInt("dest_url_tl", 0);
		for (int i = 0; i < count; i++)
		{
			String destination = request.get("dest_terminal_id[" + i + "]");
			if (destination != null && destination.length() > 0)
				envelope.addDestination(destination);
		}
		if (envelope.getDestinationCount() <= 0)
		{
			Logger.log("CMPPSubmitMessage.convert : request has no dest_terminal_id !", 36028805608898560L);
			return false;
		}

		ServiceInfo service = envelope.getServiceInfo();
		service.setServiceId(request.get("service_id"));
		service.setServiceCode(request.get("msg_src"));
		service.setFeeType(FeeType.feeTypeOf(request.get("fee_type")));
		service.setFeeValue(request.getInt("fee_code", 0));

		LinkInfo link = envelope.getLinkInfo();
		String terminal = request.get("fee_terminal_id");
		if (terminal != null && terminal.length() > 0)
		{
			link.setType("OTHERS");
			link.setValue(terminal);
		}

		byte delivery = request.getByte("registered_delivery", (byte) 0);
		envelope.setNeedReport((delivery & 0x0f) == 1);
		if ((delivery & 0x0f) == 2)
			link.setEnabled(true);

		MessageBuilder body = envelope.getBody();
		if (body == null)
		{
			Logger.log("CMPPSubmitMessage.convert : fail to get SSMP message body !", 36028805608898560L);
			return false;
		}
		String content = request.get("msg_content");
		if (content == null)
		{
			Logger.log("CMPPSubmitMessage.convert : request has no msg_content !", 36028805608898560L);
			return false;
		}
		body.setDataCoding(request.getByte("msg_fmt", (byte) 0));
		body.setProtocolId(request.getByte("tp_pid", (byte) 0));
		body.setEsmClass((request.getByte("tp_udhi", (byte) 0) != 0) ? (byte) 0x40 : (byte) 0);
		body.setContent(Hex.toBytes(content));

		MessageSender sender = body.getSender(true);
		sender.put("CMPP", true);
		String msgId = request.get("msg_id");
		if (msgId != null && msgId.length() > 0)
			sender.put("CMPP.msg_id", Hex.parseHexLong(msgId));
		sender.setPkTotal(request.getByte("pk_total", (byte) 0));
		sender.setPkNumber(request.getByte("pk_number", (byte) 0));
		sender.put("CMPP.registered_delivery", delivery);
		return true;
	}
}
