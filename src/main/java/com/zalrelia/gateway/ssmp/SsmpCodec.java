package com.zalrelia.gateway.ssmp;

import com.zalrelia.Ids;
import com.zalrelia.Logger;
import com.zalrelia.Validator;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.message.mm7.codec.SubmitReqDecoder;
import com.zalrelia.message.mm7.codec.SubmitReqEncoder;
import com.zalrelia.packet.ssmp.MessageRecord;
import com.zalrelia.packet.ssmp.Request;
import com.zalrelia.packet.ssmp.Response;
import com.zalrelia.packet.ssmp.StatusText;
import com.zalrelia.soap.mime.MimeMultipart;


/**
 * Moves the fields of the SSMP data packets (submit, deliver and the multipart forms) between an
 * envelope and a packet, and applies a response to the envelope it answers. The gateway sets the
 * ids, flags, report state and "key=value;" parameters itself; this codec carries the numbers,
 * service, fee, link and content. A report keeps the numbers of the message it reports on, so they
 * travel swapped. A multipart packet carries the content as a MIME part of its attachments (files),
 * made and read as MM7 does, and its text as the message; its subject is kept in the body's
 * parameters.
 */
public final class SsmpCodec
{
	/**
	 * Fills the packet from the envelope. False when a message that is not a report has no body.
	 */
	public static boolean encode(Envelope message, Request packet)
	{
		MessageBuilder body = message.getBody();
		if (body == null && !message.isReport())
		{
			Logger.log("SSMPCodec.encode : fail to get SSMP message body !", 36028805608898560L);
			return false;
		}

		// numbers
		String[] destinations = new String[message.getDestinationCount()];
		for (int i = 0; i < destinations.length; i++)
		{
			destinations[i] = message.getDestinationAt(i);
		}
		if (message.isReport())
		{
			packet.sourcePeer = message.getDestination();
			packet.destinationPeers = new String[] { message.getSourceAddress() };
		}
		else
		{
			packet.sourcePeer = message.getSourceAddress();
			packet.destinationPeers = destinations;
		}

		// service and fee
		ServiceInfo service = message.getServiceInfo();
		packet.serviceId = service.getServiceId();
		packet.actType = Validator.parseInt(service.getFeeType());
		packet.actCode = service.getFeeValue();

		// link
		LinkInfo link = message.getLinkInfo();
		packet.lid = link.getLinkId();
		packet.otherPeer = link.getValue();

		// content
		if (body != null)
		{
			packet.coding = body.getCharset() & 0xFF;
			if (packet instanceof MessageRecord)
			{
				MessageRecord record = (MessageRecord)packet;
				MessageSender sender = body.getSender(false);
				if (sender != null)
				{
					record.subject = sender.get("subject", (String)null);
				}
				MimeMultipart part = SubmitReqEncoder.attach(body);
				if (part != null)
				{
					record.files = new MimeMultipart();
					record.files.setContentType("multipart/mixed; boundary=\"" + Ids.next(false) + "\"");
					record.files.addPart(part);
					// the text also travels as the message (the message column of jsmil3)
					if (MimeTypes.isTextType(part.getContentType()))
					{
						record.message = SmsCharsetType.decodeText(body.getCharset(), body.getContent());
					}
				}
			}
			else
			{
				packet.content = body.getContent();
			}
		}
		return true;
	}

	/**
	 * Fills the envelope from the packet; the gateway has made the envelope with its body and
	 * set the report flag. The envelope is known by the id the response returns: the header id the
	 * gateway gave a submit, or else the packet's own id; a report by the id of the message it
	 * reports on.
	 */
	public static boolean decode(Envelope message, Request packet)
	{
		MessageBuilder body = message.getBody();
		if (body == null)
		{
			Logger.log("SSMPCodec.decode : fail to get SSMP message body !", 36028805608898560L);
			return false;
		}

		// header and ids
		PacketHeader header = message.getHeader();
		header.setSequence(packet.sequence);
		header.setTime(System.currentTimeMillis());
		if (message.isReport())
		{
			message.setMessageId(packet.cid);
		}
		else
		{
			String id = header.getMessageId();
			message.setMessageId((id != null && id.length() > 0) ? id : packet.tid);
		}

		// numbers
		message.clearDestinations();
		if (message.isReport())
		{
			if (packet.destinationPeers != null && packet.destinationPeers.length > 0)
			{
				message.setSourceAddress(packet.destinationPeers[0]);
			}
			message.addDestination(packet.sourcePeer);
		}
		else
		{
			message.setSourceAddress(packet.sourcePeer);
			for (int i = 0; packet.destinationPeers != null && i < packet.destinationPeers.length; i++)
			{
				message.addDestination(packet.destinationPeers[i]);
			}
		}

		// service and fee
		ServiceInfo service = message.getServiceInfo();
		service.setServiceId(packet.serviceId);
		service.setFeeType(Integer.toString(packet.actType));
		service.setFeeValue(packet.actCode);

		// link
		LinkInfo link = message.getLinkInfo();
		link.setLinkId(packet.lid);
		if (packet.otherPeer != null && packet.otherPeer.length() > 0)
		{
			link.setValue(packet.otherPeer);
		}

		// content
		body.setCharset((byte)packet.coding);
		if (packet instanceof MessageRecord)
		{
			MessageRecord record = (MessageRecord)packet;
			if (record.subject != null)
			{
				body.getSender(true).put("subject", record.subject);
			}
			if (record.files != null)
			{
				SubmitReqDecoder.extract(record.files, message);
			}
			else if (record.content == null && record.message != null)
			{
				// no files and no content (a jsmil3 row with only its message column): the text
				body.setCharset(SmsCharsetType.UNICODE);
				body.setContent(Unicoder.toUcs2Bytes(record.message));
			}
			else
			{
				body.setContent(record.content);
			}
		}
		else
		{
			body.setContent(packet.content);
		}
		return true;
	}

	/**
	 * Records the response on the transmit side of the envelope it answers. An accepted message
	 * (not a report) is known by the id the response returns from now on.
	 */
	public static boolean applyResponse(Envelope message, Response response)
	{
		AddressInfo info = message.getAddressInfo();
		info.setSubmitTime(System.currentTimeMillis());
		info.setSequence(response.sequence);
		info.setResult(response.status);
		info.setDescription(StatusText.describe(response.status));
		if (response.status == 0 && !message.isReport()
			&& response.tid != null && response.tid.length() > 0)
		{
			info.setMessageId(response.tid);
			message.setMessageId(response.tid);
		}
		return true;
	}
}
