package com.zalrelia.message.codec.sgip;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.Validator;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.sgip.PacketTypes;
import com.zalrelia.packet.sgip.SubmitRequest;

/**
 * Fills an Envelope from a received SGIP Submit: the reverse of SgipGateway.decodeSubmit (source,
 * destinations, times, service and fee, charged party, content and the "SGIP" parameters). The
 * message id (envelope and header) is the Submit's sequence number without the node id,
 * (MMDDhhmmss << 32 | counter) as hex, the id a Report on this Submit refers to.
 */
public final class SubmitCodec
{
	private SubmitCodec()
	{
	}

	public static boolean decode(Envelope envelope, SubmitRequest request)
	{
		PacketHeader header;
		ServiceInfo service;
		LinkInfo link;
		MessageBuilder builder;
		MessageSender sender;
		String text;
		long id;

		envelope.setSourceAddress(request.spNumber);

		envelope.clearDestinations();
		if (request.destNumbers != null)
		{
			for (int i = 0; i < request.destNumbers.length; i++)
			{
				envelope.addDestination(request.destNumbers[i]);
			}
		}

		// unset or unreadable times stay 0 (none)
		envelope.setValidTime(TimeUtil.parse(request.validTime));
		envelope.setAtTime(TimeUtil.parse(request.atTime));

		header = envelope.getHeader();
		header.setSequence(request.sequence);
		header.setTime(System.currentTimeMillis());
		header.setCommandType(PacketTypes.commandOf(request.commandId));

		id = ((long)request.seqHigh << 32) | (request.sequence & 0xFFFFFFFFL);
		header.setMessageId(Hex.toHex(id));
		envelope.setMessageId(Hex.toHex(id));

		text = request.text;
		if (text != null && text.trim().length() > 0)
		{
			header.setText(text.trim());
		}

		service = envelope.getServiceInfo();
		service.setServiceType(request.serviceType);
		service.setServiceCode(request.corpId);
		switch (request.feeType)
		{
		case 0:
			service.setFeeType("BILLING");
			break;
		case 1:
			service.setFeeType("FREE_OF_CHARGE");
			break;
		case 2:
			service.setFeeType("EVERY_PIECE");
			break;
		case 3:
			service.setFeeType("MONTHLY_PAYMENT");
			break;
		}
		service.setFeeValue(Validator.parseInt(request.feeValue));

		// the charged party: nobody (all zeros), the destination, the source or another number
		link = envelope.getLinkInfo();
		text = request.chargeNumber;
		if (text == null || text.length() == 0 || text.matches("0+"))
		{
			link.setType("SERVICE_PROVIDER");
		}
		else if (text.equals(envelope.getDestination()))
		{
			link.setType("DESTINATION_PEERS");
		}
		else if (text.equals(request.spNumber))
		{
			link.setType("SOURCE_PEER");
		}
		else
		{
			link.setType("OTHERS");
			link.setValue(text);
		}

		if (envelope.getBody() instanceof MessageBuilder == false)
		{
			Logger.log("SGIPSubmitRequest.getMessage : fail to get SSMP message body !", 36028805608898560L);
			return (false);
		}

		builder = (MessageBuilder)envelope.getBody();
		builder.setCharset(request.dataCoding);
		builder.setSmsType(request.smsType);
		builder.setEsmClass(request.esmFlag == 0 ? (byte)0 : (byte)64);
		builder.setContent(request.messageContent);

		sender = builder.getParams(true);
		if (sender != null)
		{
			sender.put("SGIP", true);
			sender.put("SGIP.node_id", request.nodeId);
			sender.put("SGIP.agent_flag", request.agentFlag);
			sender.put("SGIP.given_value", Validator.parseInt(request.givenValue));
			sender.put("SGIP.mo_related_to_mt_flag", request.moRelated);
		}

		return (true);
	}
}
