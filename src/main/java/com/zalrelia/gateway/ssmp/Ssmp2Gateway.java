package com.zalrelia.gateway.ssmp;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.Hex;
import com.zalrelia.packet.Packet;
import com.zalrelia.protocol.ssmp.BasePacket;
import com.zalrelia.protocol.ssmp.DeliverMultipartPacket;
import com.zalrelia.protocol.ssmp.DeliverMultipartResponse;
import com.zalrelia.protocol.ssmp.SubmitMultipartPacket;
import com.zalrelia.protocol.ssmp.SubmitMultipartResponse;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.message.content.codec.DeliverCodec;
import com.zalrelia.message.content.codec.MultipartCodec;
import com.zalrelia.message.content.codec.MultipartResponseCodec;

/**
 * Adds multipart submit (6) and deliver (7) packets; every other type is handled by SsmpGateway.
 */
public class Ssmp2Gateway extends SsmpGateway {

	public Ssmp2Gateway(String name) {
		this("gateway.ssmp2", name);
	}

	protected Ssmp2Gateway(String tag, String name) {
		super(tag, name);
	}

	/**
	 * Same branching and parameter layout as the base export, but it builds multipart packets. The
	 * base is reached only when neither branch applies, and the base tests the same conditions.
	 */
	@Override
	protected final Packet exportPacket(Envelope message) {
		if(canExport() && !message.isReport()) {
			message.setOutbound(true);

			SubmitMultipartPacket packet = new SubmitMultipartPacket();
			packet.id = message.getLocalId();
			packet.remoteId = message.getRemoteId();
			packet.flags = (message.isReportRequested() ? 0x01 : 0x00);
			
			ServiceInfo serviceInfo = message.getServiceInfo();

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
			
			// Provider is trimmed; an empty or null provider is left out.
			String provider = serviceInfo.getProvider();
			if(provider != null && provider.length() > 0) {
				buffer.append("provider=").append(provider.trim())
					.append(";");
			}
			
			packet.parameters = buffer.toString();

			if(DeliverCodec.encode(message, packet))
				return packet;
		}
		else if(canImport()) {
			// As in the base, the id is used up even if encoding fails. A report gets a new report
			// id, and a non-report gets a new local id and this gateway's address.
			String value = Hex.toHex(idGenerator.nextId());
			if(message.isReport())
				message.setReportId(value);
			else {
				message.setLocalId(value);
				message.setAddressInfo(getAddressInfo());
			}
			message.setOutbound(false);

			DeliverMultipartPacket packet = new DeliverMultipartPacket();
			packet.flags = (message.isReport() ? 0x01 : 0x00);
			
			StringBuffer buffer = new StringBuffer();
			
			if(message.isReport()) {
				// The report id goes in the id field; remoteId names the reported message.
				packet.id = message.getReportId();
				if(message.isRemote())
					packet.remoteId = message.getRemoteId();
				else
					packet.remoteId = message.getLocalId();

				packet.status = message.getStatus();
				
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
				packet.id = message.getLocalId();
			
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
			
			// Empty when no times, provider or comment are set.
			packet.parameters = buffer.toString();

			if(DeliverCodec.encode(message, packet)) return packet;
		}
		else
			return super.exportPacket(message);

		return null;
	}

	@Override
	protected final Envelope importPacket(Packet packet) {
		BasePacket basePacket = ((BasePacket)packet);

		// Types other than 6 and 7 go to the base import, which handles 3 and 4.
		if(basePacket.type == 6) {
			SubmitMultipartPacket ssmpPacket = (SubmitMultipartPacket)
				packet;

			Envelope message = new Envelope();
			message.setBuilder(new MessageBuilder());
			message.setCode(ssmpPacket.code);
			message.setGateway(getName());
		
			// identify the message by a freshly generated id
			PacketHeader header = message.getHeader();
			// buildResponse reads this value for the type 6 reply, so no other import may come
			// between.
			lastId = idGenerator.nextId();
			header.setId(Hex.toHex(lastId));

			boolean sending = false;
			
			MessageBuilder messageBody = message.getBody();
			if(messageBody == null)
				Logger.log("SSMP2SubmitMultipartPacketMessage.getMessage : "
					+ "fail to get message body !", 36028805608898560L);
			else {
				MessageSender messageSender = (MessageSender)messageBody.getPart(true);
				
				// An empty or null parameter string leaves the part's parameters unchanged.
				if(ssmpPacket.parameters != null && ssmpPacket.parameters.length() > 0)
					messageSender.setParameters(ssmpPacket.parameters);
					
				// Any of the low four flag bits counts as a report request.
				message.setReportRequested((ssmpPacket.flags&0x0F) != 0);
					
				// Known keys move into envelope fields; time values shorter than 10 characters
				// stay in the parameter list.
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
					
				sending = MultipartCodec.decode(message, ssmpPacket);
			}
			
			if(sending)	return message;
		}
		else if(basePacket.type == 7) {
			DeliverMultipartPacket ssmpPacket =	(DeliverMultipartPacket)packet;

			Envelope message = new Envelope();
			message.setBuilder(new MessageBuilder());
			message.setCode(ssmpPacket.code);
			message.setGateway(getName());
		
			// generate an id when the packet carries none
			PacketHeader header = message.getHeader();
			// The new id is written back into the packet so that the type 7 reply echoes it.
			if(ssmpPacket.id == null || ssmpPacket.id.length() <= 0) {
				lastId = idGenerator.nextId();
				ssmpPacket.id = Hex.toHex(lastId);
				header.setId(ssmpPacket.id);
			}
			
			boolean sending = false;
			
			MessageBuilder messageBody = message.getBody();
			if(messageBody == null)
				Logger.log("SSMP2DeliverMultipartPacketMessage.getMessage : "
					+ "fail to get SSMP message body !", 36028805608898560L);
			else {
				MessageSender messageSender = (MessageSender)messageBody.getPart(true);
				if(messageSender == null)
					Logger.log("SSMP2DeliverMultipartPacketMessage.getMessage : "
						+ "fail to get SSMP multipart !", 36028805608898560L);
				else {
					if(ssmpPacket.parameters != null && ssmpPacket.parameters.length() > 0)
						messageSender.setParameters(ssmpPacket.parameters);
					
					// Any of the low four flag bits marks the deliver as a report.
					message.setReport((ssmpPacket.flags&0x0F) != 0);
					
					if(message.isReport()) {
						AddressInfo info = message.getAddressInfo();
						info.setId(ssmpPacket.remoteId);

						ReportStatus status = message.getReportStatus();
						status.setRef(ssmpPacket.ref);
						status.setMessageId(ssmpPacket.id);
						status.setStatus(ssmpPacket.status);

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

					sending = MultipartCodec.decode(message, ssmpPacket);
				}
			}

			if(sending)	return message;
		}
		else
			return super.importPacket(packet);

		return null;
	}

	@Override
	protected final boolean setResponse(Envelope message, Packet packet) {
		BasePacket basePacket = (BasePacket)packet;

		if(basePacket.type == -2147483642) {
			SubmitMultipartResponse response = (SubmitMultipartResponse)packet;
			return MultipartResponseCodec.applyResponse(message, response);
		}
		else if(basePacket.type == -2147483641) {
			DeliverMultipartResponse response = (DeliverMultipartResponse)packet;
			return MultipartResponseCodec.applyResponse(message, response);
		}
		else
			return super.handleResponse(packet);
	}

	/**
	 * Builds replies for 6 and 7; the base builds 1 to 5 and returns null for the rest. Ref,
	 * options and payload always come from the request.
	 */
	@Override
	protected final Packet buildResponse(Packet packet) {
		BasePacket ssmpPacket = (BasePacket)packet;

		Packet response = null;

		switch(ssmpPacket.type) {
			case 6:
				response = new SubmitMultipartResponse(ssmpPacket.ref);
				// The reply id comes from lastId and is set only when the request code is 0; a
				// nonzero code is copied without an id.
				if(ssmpPacket.code == 0) {
					((SubmitMultipartResponse)response).code = isAccepted(ssmpPacket) ? 0 : (int)(byte)ssmpPacket.code;
					((SubmitMultipartResponse)response).id = Hex.toHex(lastId);
				}
				else
					((SubmitMultipartResponse)response).code = ssmpPacket.code;
				
				break;
			case 7:
				response = new DeliverMultipartResponse(ssmpPacket.ref);
				if(((DeliverMultipartResponse)response).code == 0)
					((DeliverMultipartResponse)response).code = isAccepted(ssmpPacket) ? 0 : (int)(byte)ssmpPacket.code;
				else
					((DeliverMultipartResponse)response).code = ssmpPacket.code;
				
				((DeliverMultipartResponse)response).id = ((DeliverMultipartPacket)ssmpPacket).id;
				break;
			default:
				return super.buildResponse(packet);
		}

		response.options = ssmpPacket.options;
		response.setPayload(ssmpPacket.getPayload());

		return response;
	}

}
