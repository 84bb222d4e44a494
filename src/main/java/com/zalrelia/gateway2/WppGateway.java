/*
 * Connects the base gateway to WPP over HTTP. Outbound envelopes become submit requests or report
 * deliveries, and inbound WPP_PS and Result_Notification requests become envelopes. Replies from
 * the peer are copied onto the envelope's address info, and replies to the peer are built from the
 * handled request's status. A sequence counter numbers outbound message ids; prepared loads it
 * from the session properties and preclosed stores it back. Transmitter and receiver sessions are
 * WppSession objects, each with its own home directory named by its hex id.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Logger;
import com.zalrelia.Hex;
import com.zalrelia.config.Config;
import com.zalrelia.packet.Packet;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.message.Envelope;
import com.zalrelia.SequenceGenerator;
import com.zalrelia.TimeUtil2;
import com.zalrelia.session2.WppSession;
import com.zalrelia.model.wpp.PsRequestBody;
import com.zalrelia.model.wpp.ProvisionBody;
import com.zalrelia.model.wpp.PsResponseBody;
import com.zalrelia.model.wpp.NotificationResponseBody;
import com.zalrelia.soap2.GatewayRequest;
import com.zalrelia.soap2.GatewayResponse;
import com.zalrelia.packet.http.ErrorCodes;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.convert.wpp.PsHandler;
import com.zalrelia.message.convert.wpp.SubmitHandler;
import com.zalrelia.message.convert.wpp.DeliverHandler;
import com.zalrelia.message.convert.wpp.ResultHandler;

import java.io.File;

public final class WppGateway extends SmHttpGateway {
	/**
	 * Source of the numeric part of outbound message ids. Its start value comes from the
	 * SimpleSequence property, which defaults to 1.
	 */
	private SequenceGenerator sequence = new SequenceGenerator();

	public WppGateway(String owner) {
		super("gateway.wpp", owner);
	}

	public final void finalize() {
		super.finalize();
		sequence = null;
	}

	public final AuthenticatedSession createSession(int id, String type) {
		// The session name is the gateway name plus ".session[hexid]". Types that end in neither
		// transmitter nor receiver go to the base class with the same id and type.
		String name = new StringBuffer().append(getName())
				.append(".session").append('[').append(Hex.encode(id))
				.append(']').toString();
		if (type.endsWith("transmitter") || type.endsWith("receiver")) {
			WppSession session = new WppSession(type, name);
			session.setId(id);
			session.setHome(new File(getHome(), Hex.encode(id)));
			return session;
		}
		return super.createSession(id, type);
	}

	public final Authenticator createAuthentication(Config config) {
		return new EncoderCodec(config);
	}

	protected final int queryExportableMask() {
		// Bit 1 means some session type with assistants may carry WPP_PS, and bit 2 means one may
		// carry Result_Notification. The bits of all such types are ORed, so a type allowed both
		// roles gives 3. Types without assistants add nothing, so with no assistants at all the
		// mask is 0.
		int mask = 0;
		for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
			String type = SessionTypes.sessionTypes[i];
			if (countAssistants(type) <= 0)
				continue;
			mask = mask
					| (WppSession.isRoleAllowed(type, "WPP_PS") ? 1 : 0)
					| (WppSession.isRoleAllowed(type, "Result_Notification") ? 2
							: 0);
		}

		return mask;
	}

	protected final boolean prepared() {
		// Sets the counter from the stored value before the base preparation runs. A missing
		// property starts it at 1.
		sequence.setValue(getSessionProperties().getInt("SimpleSequence", 1));
		return super.prepared();
	}

	protected final void preclosed() {
		super.preclosed();
		// Saves the current value, not the next one, so a restart continues where it stopped. Without
		// properties (the gateway failed to prepare) there is nothing to save.
		SessionProperties props = getSessionProperties();
		if (props != null)
			props.setInt("SimpleSequence", (int) sequence.current());
	}

	protected final Packet getRequest(Envelope envelope) {
		// Reports never take the submit branch: they go out as Result_Notification when delivery is
		// enabled. The envelope is marked requested (outbound) before the handler runs.
		if (isSubmitEnabled() && !envelope.isReport()) {
			envelope.setRequested(true);
			GatewayRequest request = new GatewayRequest();
			request.setBody(new PsRequestBody());
			// message id: 8-character date prefix followed by the sequence padded to 8 digits
			StringBuffer buffer = new StringBuffer();
			// Takes the first 8 characters of the formatted current time as the prefix.
			buffer.append(TimeUtil2.formatDate(System.currentTimeMillis())
					.substring(0, 8));
			// The modulo keeps at most 8 digits. For example, sequence 1234 becomes 00001234 after
			// padding, and 123456789 wraps to 23456789.
			String seqString = Long.toString(sequence.next() % 100000000L);
			for (int i = 0; seqString.length() + i < 8; i++)
				buffer.append('0');

			buffer.append(seqString);
			envelope.setMessageId(buffer.toString());
			// A handler failure returns null, but the envelope keeps the message id and requested
			// flag already set on it.
			if (!SubmitHandler.handle(envelope, request))
				request = null;
			return request;
		}
		// This is reached for reports, and for every envelope when submit is off. Only a report is
		// sent here. A non-report still has requested set to false before it falls through to the
		// log.
		if (isDeliverEnabled()) {
			envelope.setRequested(false);
			if (envelope.isReport()) {
				envelope.setDeliverNeededReport(isDeliverNeededReport());
				GatewayRequest request = new GatewayRequest();
				request.setBody(new ProvisionBody());
				if (!DeliverHandler.handle(envelope, request))
					request = null;
				return request;
			}
		}
		// Envelopes that match neither branch are logged and produce no packet.
		Logger.log(
				(new StringBuffer()).append("WPPGateway(").append(getName())
				.append(").getRequest : ")
				.append("message is not exportable !").toString(),
				36028798092705792L);
		return null;
	}

	protected final Envelope getMessage(Packet packet) {
		String command;
		// Each known command builds a fresh envelope owned by this gateway and lets its handler
		// fill it from the request. A handler failure, an unknown command or an empty command
		// yields null.
		if ((command = ((GatewayRequest) packet).getCommand()) != null
				&& command.length() > 0) {
			if (command.equals("WPP_PS")) {
				Envelope message = new Envelope();
				message.setBuilder(new MessageBuilder());
				message.setOwner(getName());
				if (!PsHandler.handle(message, (GatewayRequest) packet))
					message = null;
				return message;
			}
			if (command.equals("Result_Notification")) {
				Envelope message = new Envelope();
				message.setBuilder(new MessageBuilder());
				message.setOwner(getName());
				if (!ResultHandler.handle(message, (GatewayRequest) packet))
					message = null;
				return message;
			}
			Logger.log((new StringBuffer()).append("WPPGateway(")
					.append(getName()).append(").getMessage : ")
					.append("command(").append(command)
					.append(") not supported !").toString(), 36028798092705792L);
		} else {
			Logger.log((new StringBuffer())
					.append("WPPGateway(").append(getName()).append(
					").getMessage : ").append(
					"fail to get command of provision. !").toString(),
					36028798092705792L);
		}
		return null;
	}

	protected final boolean setResponse(Envelope message, Packet packet) {
		String command;
		if ((command = ((GatewayResponse) packet).getCommand()) != null
				&& command.length() > 0) {
			if (command.equals("WPP_PS_RESPONSE")) {
				int status = ((GatewayResponse) packet).getStatus();
				AddressInfo address = message.getAddressInfo();
				// Any HTTP status other than 202 goes into the address code with the library
				// description, and the body is not read. On 202 the code and description come from
				// the PsResponseBody instead.
				if (status != 202) {
					address.setCode(status);
					address.setDescription(ErrorCodes.getDescription(status));
				} else {
					PsResponseBody body = (PsResponseBody) ((GatewayResponse) packet)
							.getBody();
					address.setCode(body.getCode());
					address.setDescription(body.getDescription());
				}
				return true;
			}
			// Notification replies are read from the body without checking the HTTP status.
			if (command.equals("Result_Notification_Response")) {
				NotificationResponseBody body = (NotificationResponseBody) ((GatewayResponse) packet)
						.getBody();
				AddressInfo address = message.getAddressInfo();
				address.setCode(body.getCode());
				address.setDescription(body.getDescription());
				return true;
			}
			Logger.log((new StringBuffer()).append("WPPGateway(").append(
					getName()).append(").setResponse : ").append("command(")
					.append(command).append(") not supported !").toString(),
					36028798092705792L);
		} else {
			Logger
					.log(
							(new StringBuffer()).append("WPPGateway(").append(
									getName()).append(").setResponse : ")
									.append("fail to get command from packet !")
									.toString(), 36028798092705792L);
		}
		// Only a missing or unknown command reaches here. Both known commands return true.
		return false;
	}

	private GatewayResponse createResponse(GatewayRequest request) {
		// Every reply starts at status 200 and copies the request's sequence field. The callers
		// below then overwrite the status.
		GatewayResponse response = new GatewayResponse(200);
		response.sequence = request.sequence;
		return response;
	}

	protected final Packet getResponse(Packet packet) {
		GatewayRequest request = (GatewayRequest) packet;
		String command;
		if ((command = request.getCommand()) == null
				|| command.length() <= 0) {
			Logger
					.log(
							(new StringBuffer()).append("WPPGateway(").append(
									getName()).append(").getResponse : ")
									.append("invalid provision command !")
									.toString(), 36028798092705792L);
			return null;
		}
		// A failed request is forced to status 500. That gives HTTP 500 and puts 500 in the body
		// code. A request the session refused (status 401: wrong provider id or password) is not
		// taken in and is answered with its status.
		if (request.status == 0 && !handleRequest(request))
			request.status = 500;
		GatewayResponse response = null;
		if (command.equals("WPP_PS")) {
			GatewayResponse psResponse = createResponse(request);
			// WPP_PS answers 202 unless the request was forced to 500. For example, a request
			// refused with 401 still gets HTTP 202, with 401 and its description in the body.
			psResponse.setStatus(request.status != 500 ? 202 : 500);
			if (psResponse != null) {
				int status = request.status;
				PsResponseBody body = new PsResponseBody();
				// Status 0 means the request was handled, which gives body code 0 and "Success".
				if (status == 0) {
					body.setCode(0);
					body.setDescription("Success");
				} else {
					body.setCode(status);
					body.setDescription(ErrorCodes.getDescription(status));
				}
				psResponse.setBody(body);
			}
			response = psResponse;
		} else if (command.equals("Result_Notification")) {
			GatewayResponse resultResponse = createResponse(request);
			// Same as the WPP_PS branch, except a status that is not 500 answers 200 instead of
			// 202.
			resultResponse.setStatus(request.status != 500 ? 200 : 500);
			if (resultResponse != null) {
				int status = request.status;
				NotificationResponseBody body = new NotificationResponseBody();
				if (status == 0) {
					body.setCode(0);
					body.setDescription("Success");
				} else {
					body.setCode(status);
					body.setDescription(ErrorCodes.getDescription(status));
				}
				resultResponse.setBody(body);
			}
			response = resultResponse;
		} else {
			// An unknown command is logged and gets no reply packet, even though handleRequest may
			// already have run for it above.
			Logger
					.log(
							(new StringBuffer()).append("WPPGateway(").append(
									getName()).append(").getResponse : ")
									.append("invalid command(").append(command)
									.append(") !").toString(), 36028798092705792L);
			return null;
		}
		if (response != null) {
			// Queue index, address and HTTP version are copied from the request so the reply goes
			// back to the same peer.
			response.index = request.index;
			response.setAddress(request.getAddress());
			response.setMeta(request.getMeta());
		}
		return response;
	}
}
