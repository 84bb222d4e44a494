/*
 * Translates between gateway envelopes and multipart submit and deliver packets, and passes every
 * other case to the inherited SsmpGateway handling. getRequest turns an envelope into a submit or
 * deliver packet, and getMessage turns a received packet back into an envelope. setResponse
 * applies a response packet to an envelope, and getResponse builds the reply to a received
 * request. Extra fields travel in the packet's options string as key=value; pairs, which
 * getRequest writes and getMessage parses back. getMessage stores each id it generates in the
 * shared lastId, which getResponse reads for the submit reply's tid.
 */
package com.zalrelia.gateway.ssmp;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.Hex;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.BasePacket;
import com.zalrelia.packet.ssmp.DeliverMultipartPacket;
import com.zalrelia.packet.ssmp.DeliverMultipartResponse;
import com.zalrelia.packet.ssmp.SubmitMultipartPacket;
import com.zalrelia.packet.ssmp.StatusText;
import com.zalrelia.packet.ssmp.SubmitMultipartResponse;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

public class Ssmp2Gateway extends SsmpGateway {

	public Ssmp2Gateway(String name) {
		this("gateway.ssmp2", name);
	}

	/**
	 * Protected, so subclasses can supply their own tag in place of gateway.ssmp2.
	 */
	protected Ssmp2Gateway(String tag, String name) {
		super(tag, name);
	}

	@Override
	protected final Packet getRequest(Envelope message) {
		// A non-report envelope becomes a submit packet when the submit mask is set. A report, or
		// any envelope when only the deliver mask is set, goes to the deliver branch, and with
		// neither mask the base class builds the request.
		if(isSubmitMaskSet() && !message.isReport()) {
			message.setOutbound(true);

			SubmitMultipartPacket packet = new SubmitMultipartPacket();
			packet.tid = message.getLocalId();
			packet.cid = message.getAddressInfo().getReportId();
			// Bit 0x01 asks for a delivery report; getMessage reads it back by testing the low
			// four bits.
			packet.registers = (message.isReportRequested() ? 0x01 : 0x00);
			
			ServiceInfo serviceInfo = message.getServiceInfo();

			// Options are built as key=value; pairs, each written only when set, in the order
			// expiration, schedule, provider; for example, a lone provider of " p1 " gives
			// "provider=p1;".
			StringBuffer buffer = new StringBuffer();
			
			long expiration = message.getExpiration();
			if(expiration > 0) {
				buffer.append("expiration=").append(TimeUtil.format(expiration))
					.append(";");
			}
			
			long schedule = message.getSchedule();
			if(schedule > 0) {
				buffer.append("schedule=").append(TimeUtil.format(schedule))
					.append(";");
			}
			
			String provider = serviceInfo.getProvider();
			if(provider != null && provider.length() > 0) {
				buffer.append("provider=").append(provider.trim())
					.append(";");
			}
			
			packet.options = buffer.toString();

			// When encoding fails, control falls through to the final return, so the caller gets
			// null.
			if(SsmpCodec.encode(message, packet))
				return packet;
		}
		else if(isDeliverMaskSet()) {
			// A fresh hex id is made for every deliver: a report stores it as its report id and
			// any other envelope as its local id, and in both cases it becomes the packet tid
			// below.
			String value = Hex.toHex(idGenerator.nextId());
			if(message.isReport())
				message.setReportId(value);
			else {
				message.setLocalId(value);
				message.setDeliverNeededReport(isDeliverNeededReport());
			}
			message.setOutbound(false);

			DeliverMultipartPacket packet = new DeliverMultipartPacket();
			// 0x01 marks the packet as a report; getMessage sets isReport from the low four bits.
			packet.registers = (message.isReport() ? 0x01 : 0x00);
			
			StringBuffer buffer = new StringBuffer();
			
			if(message.isReport()) {
				packet.tid = message.getReportId();
				// cid links the report to the original message: the alternate address's report id
				// if there is one, else the envelope's local id.
				if(message.hasAltAddr())
					packet.cid = message.getAddressInfo().getReportId();
				else
					packet.cid = message.getLocalId();

				packet.state = message.getState();
				
				// Submit and report times are written only when positive, and a report status
				// comment is appended as it is, not trimmed.
				long submitted = message.getSentTime();
				if(submitted > 0)
					buffer.append("submit=").append(TimeUtil.format(submitted))
						.append(";");
				
				long reported = message.getReportTime();
				if(reported > 0)
					buffer.append("report=").append(TimeUtil.format(reported))
						.append(";");
				
				ReportStatus status = message.getReportStatus();
				if(status != null) {
					String comment = status.getComment();
					if(comment != null && comment.length() > 0)
						buffer.append("comment=").append(comment)
							.append(";");
				}
			}
			else {
				packet.tid = message.getLocalId();
			
				// Unlike the submit branch, this branch checks the service info for null and
				// writes provider first, before expiration and schedule.
				ServiceInfo info = message.getServiceInfo();
				if(info != null) {
					String creating = info.getProvider();
					if(creating != null && creating.length() > 0)
						buffer.append("provider=").append(creating.trim())
							.append(';');
				}
				
				long expiration = message.getExpiration();
				if(expiration > 0)
					buffer.append("expiration=").append(TimeUtil.format(expiration))
						.append(";");
			
				long schedule = message.getSchedule();
				if(schedule > 0)
					buffer.append("schedule=").append(TimeUtil.format(schedule))
						.append(";");
			}
			
			packet.options = buffer.toString();

			if(SsmpCodec.encode(message, packet)) return packet;
		}
		else
			return super.getRequest(message);

		return null;
	}

	@Override
	protected final Envelope getMessage(Packet packet) {
		BasePacket basePacket = ((BasePacket)packet);

		// Command 6 is a multipart submit; its envelope always gets a new id, which is kept in
		// lastId for the reply that getResponse builds.
		if(basePacket.commandId == 6) {
			SubmitMultipartPacket ssmpPacket = (SubmitMultipartPacket)
				packet;

			Envelope message = new Envelope();
			message.setBuilder(new MessageBuilder());
			message.setStatus(ssmpPacket.status);
			message.setGateway(getName());
		
			// identify the message by a freshly generated id
			PacketHeader header = message.getHeader();
			lastId = idGenerator.nextId();
			header.setId(Hex.toHex(lastId));

			boolean sending = false;
			
			MessageBuilder messageBody = message.getBody();
			if(messageBody == null)
				Logger.log("SSMP2SubmitMultipartPacketMessage.getMessage : "
					+ "fail to get message body !", 36028805608898560L);
			else {
				MessageSender messageSender = (MessageSender)messageBody.getSender(true);
				
				// The options string is loaded into the sender's parameters, and known keys are
				// then taken out and moved onto the envelope.
				if(ssmpPacket.options != null && ssmpPacket.options.length() > 0)
					messageSender.setParameters(ssmpPacket.options);
					
				// Any of the low four register bits means a report is requested, so 0x01 gives
				// true and 0x10 gives false.
				message.setReportRequested((ssmpPacket.registers&0x0F) != 0);
					
				ServiceInfo info = message.getServiceInfo();
				String creating = messageSender.getParameter("provider");
				if(creating != null && creating.length() > 0) {
					messageSender.removeParameter("provider");
					info.setProvider(creating);
				}
				
				String scheduled = messageSender.getParameter("schedule");
				// A time shorter than ten characters is not parsed and stays among the sender's
				// parameters.
				if(scheduled != null && scheduled.length() >= 10) {
					messageSender.removeParameter("schedule");
					message.setSchedule(TimeUtil.parse(scheduled));
				}

				String expiration = messageSender.getParameter("expiration");
				if(expiration != null && expiration.length() >= 10) {
					messageSender.removeParameter("expiration");
					message.setExpiration(TimeUtil.parse(expiration));
				}
					
				// The envelope is returned only when decoding succeeds; otherwise, as with a
				// missing body, the method returns null.
				sending = SsmpCodec.decode(message, ssmpPacket);
			}
			
			if(sending)	return message;
		}
		else if(basePacket.commandId == 7) {
			DeliverMultipartPacket ssmpPacket =	(DeliverMultipartPacket)packet;

			Envelope message = new Envelope();
			message.setBuilder(new MessageBuilder());
			message.setStatus(ssmpPacket.status);
			message.setGateway(getName());
		
			// generate an id when the packet carries none
			PacketHeader header = message.getHeader();
			// An incoming tid is kept but not copied to the header. Only a missing or empty tid
			// gets a generated id, which is written back into the packet, whose tid getResponse
			// copies into the deliver reply.
			if(ssmpPacket.tid == null || ssmpPacket.tid.length() <= 0) {
				lastId = idGenerator.nextId();
				ssmpPacket.tid = Hex.toHex(lastId);
				header.setId(ssmpPacket.tid);
			}
			
			boolean sending = false;
			
			MessageBuilder messageBody = message.getBody();
			if(messageBody == null)
				Logger.log("SSMP2DeliverMultipartPacketMessage.getMessage : "
					+ "fail to get SSMP message body !", 36028805608898560L);
			else {
				MessageSender messageSender = (MessageSender)messageBody.getSender(true);
				if(messageSender == null)
					Logger.log("SSMP2DeliverMultipartPacketMessage.getMessage : "
						+ "fail to get SSMP multipart !", 36028805608898560L);
				else {
					if(ssmpPacket.options != null && ssmpPacket.options.length() > 0)
						messageSender.setParameters(ssmpPacket.options);
					
					// Here the low register bits mark the packet itself as a report rather than as
					// a request for one.
					message.setReport((ssmpPacket.registers&0x0F) != 0);
					
					if(message.isReport()) {
						AddressInfo info = message.getAddressInfo();
						// cid carries the id of the reported message, while tid, sequence and
						// state fill the report status; the report and submit times follow the
						// same ten-character rule.
						info.setReportId(ssmpPacket.cid);

						ReportStatus status = message.getReportStatus();
						status.setSequenceId(ssmpPacket.sequence);
						status.setMessageId(ssmpPacket.tid);
						status.setStatus(ssmpPacket.state);

						String received = messageSender.getParameter("report");
						if(received != null && received.length() >= 10) {
							messageSender.removeParameter("report");
							status.setReportTime(TimeUtil.parse(received));
						}

						String sent = messageSender.getParameter("submit");
						if(sent != null && sent.length() >= 10) {
							messageSender.removeParameter("submit");
							info.setSubmitTime(TimeUtil.parse(sent));
						}
					}
					else {
						ServiceInfo info = message.getServiceInfo();
						String creating = messageSender.getParameter("provider");
						if(creating != null && creating.length() > 0) {
							messageSender.removeParameter("provider");
							info.setProvider(creating);
						}

						String scheduled = messageSender.getParameter("schedule");
						if(scheduled != null && scheduled.length() >= 10) {
							messageSender.removeParameter("schedule");
							message.setSchedule(TimeUtil.parse(scheduled));
						}

						String expiration = messageSender.getParameter("expiration");
						if(expiration != null && expiration.length() >= 10) {
							messageSender.removeParameter("expiration");
							message.setExpiration(TimeUtil.parse(expiration));
						}
					}

					sending = SsmpCodec.decode(message, ssmpPacket);
				}
			}

			if(sending)	return message;
		}
		else
			return super.getMessage(packet);

		return null;
	}

	@Override
	protected final boolean setResponse(Envelope message, Packet packet) {
		BasePacket basePacket = (BasePacket)packet;

		// Response command ids are matched by value and cast to the matching response type; any
		// other id goes to the base class.
		if(basePacket.commandId == -2147483642) {
			SubmitMultipartResponse response = (SubmitMultipartResponse)packet;
			return SsmpCodec.applyResponse(message, response);
		}
		else if(basePacket.commandId == -2147483641) {
			DeliverMultipartResponse response = (DeliverMultipartResponse)packet;
			return SsmpCodec.applyResponse(message, response);
		}
		else
			return super.setResponse(message, packet);
	}

	/**
	 * Builds replies for 6 and 7; the base builds 1 to 5 and returns null for the rest. Sequence,
	 * queue index and address always come from the request.
	 */
	@Override
	protected final Packet getResponse(Packet packet) {
		BasePacket ssmpPacket = (BasePacket)packet;

		Packet response = null;

		switch(ssmpPacket.commandId) {
			case 6:
				response = new SubmitMultipartResponse(ssmpPacket.sequence);
				// A request that arrived with a nonzero status is answered with that same status.
				// Otherwise handleRequest decides, giving 0 or NOT_ACCEPTED, and the tid is lastId
				// as it stands after handleRequest returns.
				if(ssmpPacket.status == 0) {
					((SubmitMultipartResponse)response).status = handleRequest(ssmpPacket) ? 0 : StatusText.NOT_ACCEPTED;
					((SubmitMultipartResponse)response).tid = Hex.toHex(lastId);
				}
				else
					((SubmitMultipartResponse)response).status = ssmpPacket.status;
				
				break;
			case 7:
				response = new DeliverMultipartResponse(ssmpPacket.sequence);
				// Unlike command 6, the tid below is copied from the request whatever its status.
				if(ssmpPacket.status == 0)
					((DeliverMultipartResponse)response).status = handleRequest(ssmpPacket) ? 0 : StatusText.NOT_ACCEPTED;
				else
					((DeliverMultipartResponse)response).status = ssmpPacket.status;
				
				((DeliverMultipartResponse)response).tid = ((DeliverMultipartPacket)ssmpPacket).tid;
				break;
			default:
				// Returning here skips the index and address copy below, which leaves those to the
				// base class.
				return super.getResponse(packet);
		}

		response.index = ssmpPacket.index;
		response.setAddress(ssmpPacket.getAddress());

		return response;
	}

}
