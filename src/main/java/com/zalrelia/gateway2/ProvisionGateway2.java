/*
 * Converts provisioning traffic (subscribe, unsubscribe and order-relation synchronisation) in
 * both directions between SSMP envelopes and text packets, and builds the replies. Inbound,
 * getRequest decodes the envelope body text and picks the request kind from its prefix;
 * createRequest handles the synchronisation case. Outbound, getMessage turns a packet back into an
 * envelope by its command, and setResponse encodes a reply packet into an envelope. getResponse
 * builds the reply to a handled request. The one piece of shared state is sessionId: getMessage
 * writes it for a subscribe request, and getResponse later reads it as the transaction id of the
 * SubscribeServiceResp.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TextUtil;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.TextCodec;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.session2.ProvisionSession;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.text.TextMessageBase;
import com.zalrelia.text.TextPayload;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.ssmp.convert.SyncOrderRelationDecoder;
import com.zalrelia.ssmp.convert.soap.RequestDecoder;
import com.zalrelia.ssmp.convert.soap.RequestEncoder;
import com.zalrelia.ssmp.convert.soap.ResponseEncoder;
import com.zalrelia.ssmp.convert.soap.SyncOrderRelationEncoder;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.soap.provision.msmp.ProvisionEnvelope;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;
import com.zalrelia.soap.provision.msmp.ProvisionResponse;

import java.io.File;

/**
 * Gateway translating provisioning requests (subscribe, unsubscribe and
 * order relation synchronisation) between envelopes and packets.
 */
public class ProvisionGateway2 extends SmHttpGateway {
	/** the last generated transaction id */
	private long sessionId;
	/** generates transaction ids */
	private IdGenerator counter;

	/**
	 * create a Provisioning gateway
	 * 
	 * @param name
	 *            gateway-unique name
	 */
	public ProvisionGateway2(String name) {
		// The public constructor fixes the gateway type to "gateway.provision". Each instance
		// builds its own id generator from its name, so transaction ids are not shared between
		// gateways.
		super("gateway.provision", name);
		counter = new IdGenerator(name);
	}

	/**
	 * init method for sub-classes
	 */
	protected ProvisionGateway2(String type, String name) {
		// Subclasses choose their own type but get the same per-name id generator as the public
		// constructor.
		super(type, name);
		counter = new IdGenerator(name);
	}

	/**
	 * Releases the id generator.
	 */
	public void finalize() {
		// The parent is finalized first, and only then is the generator reference dropped.
		super.finalize();

		counter = null;
	}

	/**
	 * Description: create a sub-session; transmitter and receiver services get
	 * a provisioning session, others are left to the parent class.
	 * 
	 * @param id
	 *            the id of session requested to create
	 * 
	 * @param service
	 *            service code
	 * @return the created session
	 */
	public AuthenticatedSession createSession(int id, String service) {
		// Builds the session name from the gateway name and the hex form of the id, as in
		// "<gateway>.session[<hex id>]".
		String name = new StringBuffer().append(this.getName()).append(
				".session[").append(Hex.encode(id)).append("]").toString();

		ProvisionSession session = null;

		// The choice is made on the suffix of the service code only, so any code ending in
		// "transmitter" or "receiver" gets a ProvisionSession.
		if (service.endsWith("transmitter")
				|| service.endsWith("receiver")) {
			session = new ProvisionSession(service, name);
		} else {
			// Any other service is created by the parent, which also skips the id and home setup
			// below.
			return super.createSession(id, service);
		}

		session.setId(id);

		String code = Hex.encode(id);
		// Each session's home is a subdirectory of the gateway home named by the hex id, so two
		// sessions with the same id share one directory.
		session.setHome(new File(getHome(), code));
		return session;
	}

	/**
	 * create customized authenticator
	 */
	public final Authenticator createAuthentication(Config config) {
		// Every session on this gateway is authenticated through an EncoderCodec built from the
		// given configuration.
		Authenticator handler = new EncoderCodec(config);
		return handler;
	}

	/**
	 * get exportable status (bit mask)
	 */
	protected final int queryExportableMask() {
		// Bit 1 means subscribe or unsubscribe can be exported, and bit 2 means order-relation
		// sync can. For example, one open transmitter session allowed SubscribeServiceReq plus one
		// receiver session allowed SyncOrderRelationReq gives 1|2 = 3.
		int mask = 0;
		for (int i = 0; i < SessionTypes.sessionTypes.length; i++) {
			String service = SessionTypes.sessionTypes[i];

			// Service types with no open session add nothing, even if their role would allow a
			// request; with no sessions at all the mask stays 0.
			if (countSessions(service) <= 0) {
				continue;
			}
			if (ProvisionSession.isRoleAllowed(service, "SubscribeServiceReq")) {
				mask = mask | 1;
			}
			if (ProvisionSession.isRoleAllowed(service,
					"UnSubscribeServiceReq")) {
				mask = mask | 1;
			}

			if (ProvisionSession.isRoleAllowed(service, "SyncOrderRelationReq")) {
				mask = mask | 2;
			}
		}
		return mask;
	}

	protected TextPayload createRequest(Envelope envelope) {
		TextPayload packet = new TextPayload();
		// The body is attached before decoding so that SyncOrderRelationDecoder can fill it
		// through the packet. If the decoder reports failure, the half-filled packet is discarded
		// and null is returned.
		ProvisionRequest info = new ProvisionRequest("SyncOrderRelationReq");
		packet.setBody(info);
		
		if (!SyncOrderRelationDecoder.decode(envelope, packet)) {
            return null;
		}

        return packet;
	}

	/**
	 * get request from envelope
	 */
	protected final Packet getRequest(Envelope envelope) {
		// The envelope is marked inbound before anything else, so it is flagged that way even when
		// the method returns null.
		envelope.setOutbound(false);
        
		if (!(envelope.getBody() instanceof MessageBuilder)) {
			Logger.log(new StringBuffer().append("ProvisionGateway(").append(
					this.getName()).append(").getRequest : ").append(
					"fail to get SSMP message body !").toString(),
					36028798092705792L);

			return (null);
		}
		
		MessageBuilder message = (MessageBuilder) envelope.getBody();
		
		// The command is read from the body content decoded with the message's own charset. Only
		// prefixes of this text decide the request kind, and the match is case-sensitive.
		String text = SmsCharsetType.decodeText(message.getCharset(), message.getContent());
		if (text == null || text.length() <= 0) {
			Logger.log(new StringBuffer().append("ProvisionGateway(").append(
					this.getName()).append(").getRequest : ").append(
					"fail to get command !").toString(),
					36028798092705792L);

			return (null);
		} else {
			Logger.log(new StringBuffer().append("ProvisionGateway(").append(
					this.getName()).append(").getRequest : ").append("text(")
					.append(text).append(")\t!").toString(),
					4503600701112320L);
		}

		// Subscribe and unsubscribe need submit to be enabled and the envelope not yet handled.
		// "UnSubscribeService…" does not start with "SubscribeService", so the order of these two
		// tests does not matter.
		if (this.isSubmitEnabled() && !envelope.isHandled()
				&& text.startsWith("SubscribeService")) {

			TextPayload packet = new TextPayload();

			ProvisionRequest body = new ProvisionRequest("SubscribeServiceReq");
			packet.setBody(body);
			
			// A new TextPayload may have no address yet, so one is created before source and
			// destination are copied from the envelope.
			Address address = packet.getAddress();
			if (address == null) {
				address = new Address();
				packet.setAddress(address);
			}
			address.setSource(envelope.getSource());
			address.setDestination(envelope.getDestination());

			packet.setText(envelope.getHeader().getText());

			// The envelope header is rewritten to the request command before decoding, so it keeps
			// that command even if RequestDecoder then fails and null is returned.
			envelope.getHeader().setCommand("SubscribeServiceReq");
			
			if (!RequestDecoder.decode(envelope, body)) {
                return null;
			}
			
			// The second branch repeats the steps of the first, but with the unsubscribe command
			// name.
			return packet;
		} else if (this.isSubmitEnabled() && !envelope.isHandled() && text.startsWith("UnSubscribeService")) { 

			TextPayload packet = new TextPayload();

			ProvisionRequest body = new ProvisionRequest("UnSubscribeServiceReq");
			packet.setBody(body);
			
			Address address = packet.getAddress();
			if (address == null) {
				address = new Address();
				packet.setAddress(address);
			}
			address.setSource(envelope.getSource());
			address.setDestination(envelope.getDestination());
			
			packet.setText(envelope.getHeader().getText());

			envelope.getHeader().setCommand("UnSubscribeServiceReq");
			
			if (!RequestDecoder.decode(envelope, body)) {
                return null;
			}
			
			return packet;
		}

		/* only order relation synchronisation is left to export */
		else if (!this.isDeliverEnabled()
				|| !text.startsWith("SyncOrderRelation")) {
			// This branch is also reached by subscribe or unsubscribe text when submit is disabled
			// or the envelope is already handled, so that text is logged as not exportable.
			Logger.log(new StringBuffer().append("ParlayGateway(").append(
					this.getName()).append(").getRequest : ").append(
					"message is not exportable !").toString(),
					36028798092705792L);

			return (null);
		} else {
			return createRequest(envelope);
		}
	}

	/**
	 * build an envelope from a provisioning packet
	 */
	protected final Envelope getMessage(Packet packet) {
		// The packet is cast to TextPayload without a check, so any other packet type raises
		// ClassCastException. An empty or null command falls through to the last else and returns
		// null.
		String cmd = ((TextPayload) packet).getCommand();
		if (cmd != null && cmd.length() > 0) {
			if (cmd.equals("SubscribeServiceReq")) {
				TextPayload packet1 = (TextPayload) packet;
				Envelope envelope = new Envelope();
				envelope.setBody(new MessageBuilder());
				ProvisionRequest body = (ProvisionRequest) packet1.getBody();
				
				// Only subscribe requests take an id from the counter. The hex form of that id
				// becomes the envelope message id.
				long id = this.counter.next();
				// Remembered so that getResponse can report it as the transaction id of a
				// SubscribeServiceResp. getResponse reads it right after its handleRequest ran this,
				// both on the gateway's one receiver thread, so it is the id of the same request.
				this.sessionId = id;

				envelope.setMessageId(Hex.encode(id));
				envelope.setGatewayName(this.getName());

				PacketHeader header = envelope.getHeader();

				header.setSequence(packet1.sequence);
				header.setText(packet1.getText());
				header.setCommand("SubscribeServiceReq");
				
				if (!RequestEncoder.encode(envelope, body)) {
                    return null;
				}
				
				return envelope;
			} else if (cmd.equals("UnSubscribeServiceReq")) {
				TextPayload packet2 = (TextPayload) packet;
				Envelope envelope = new Envelope();
				envelope.setBody(new MessageBuilder());
				ProvisionRequest body = (ProvisionRequest) packet2
						.getBody();

				// The unsubscribe envelope gets no message id here. It carries the packet's
				// sequence and text, like the other branches.
				envelope.setGatewayName(this.getName());

				PacketHeader header = envelope.getHeader();

				header.setSequence(packet2.sequence);
				header.setText(packet2.getText());
				header.setCommand("UnSubscribeServiceReq");

				if (!RequestEncoder.encode(envelope, body)) {
                    return null;
				}

				return envelope;
			} else if (cmd.equals("SyncOrderRelationReq")) {
				TextPayload packet3 = (TextPayload) packet;
				Envelope envelope = new Envelope();
				envelope.setBody(new MessageBuilder());

				envelope.setGatewayName(this.getName());

				PacketHeader header = envelope.getHeader();

				header.setSequence(packet3.sequence);
				header.setText(packet3.getText());
				header.setCommand("SyncOrderRelationReq");

				ProvisionRequest body = (ProvisionRequest) packet3
						.getBody();
				// For synchronisation, the packet text becomes the message id, and the body's
				// service id and enterprise code fill the service info.
				envelope.setMessageId(packet3.getText());

				ServiceInfo service = envelope.getServiceInfo();
				service.setServiceId(body.getServiceId());
				service.setProvider(body.getEnterpriseCode());

				boolean encoded;
				if (!(envelope.getBody() instanceof MessageBuilder)) {
					Logger.log("SOAPSyncOrderRelationMessage.getMessage : fail to get SSMP message body !",
							36028805608898560L);
					encoded = false;
				} else {
					MessageBuilder message = (MessageBuilder) envelope.getBody();
					message.setEncoding("unicode");

					// message text is "SyncOrderRelation[:content]"
					StringBuffer buffer = new StringBuffer();
					// With empty or null content the text is just "SyncOrderRelation". Content
					// that decodes to "abc" gives "SyncOrderRelation:abc", which is stored as
					// UCS-2 bytes with encoding "unicode".
					buffer.append("SyncOrderRelation");
					String content = body.getContent();
					if (content != null && content.length() > 0) {
						buffer.append(':').append(new String(TextCodec.decode(content)));
					}
					String text = buffer.toString();
					if (text != null && text.length() > 0) {
						message.setContent(Unicoder.toUcs2Bytes(text));
					}

					// When an extension is returned, it is flagged PROVISION and carries the
					// source, the destination and, only when non-empty, the normalized link id. If
					// no extension comes back, encoding goes ahead without these entries.
					MessageSender extension = (MessageSender) message.getExtension(true);
					if (extension != null) {
						extension.setFlag("PROVISION", true);
						extension.put("PROVISION.source", body.getSource());
						extension.put("PROVISION.destination", body.getDestination());
						String linkId = body.getLinkId();
						if (linkId != null && linkId.length() > 0) {
							extension.put("PROVISION.link_id", TextUtil.normalize(linkId));
						}
					}
					// If the SyncOrderRelationEncoder fails, getMessage returns null rather than a
					// partly built envelope.
					encoded = SyncOrderRelationEncoder.encode(envelope, body);
				}

				if (!encoded) {
                    return null;
				}

				return envelope;
			} else {
				Logger.log(new StringBuffer().append("ProisionGateway(")
						.append(this.getName()).append(").getMessage : ")
						.append("command(").append(cmd).append(
								") not supported !").toString(),
						36028798092705792L);

				return (null);
			}
		} else {
			Logger.log(new StringBuffer().append("ProisionGateway(").append(
					this.getName()).append(").getMessage : ").append(
					"fail to get command of provision. !").toString(),
					36028798092705792L);

			return (null);
		}
	}

	/**
	 * put the response packet into the envelope
	 */
	protected final boolean setResponse(Envelope envelope, Packet packet) {
		// The cast to TextMessageBase is unchecked. Each known response command is encoded by the
		// same ResponseEncoder, and its boolean result is passed back.
		String cmd = ((TextMessageBase) packet).getCommand();
		if (cmd != null && cmd.length() > 0) {
			if (cmd.equals("SubscribeServiceResp")) {
				TextMessageBase packet1 = (TextMessageBase) packet;
				
				ProvisionResponse info = (ProvisionResponse) packet1.getBody();
				// Only a subscribe response copies its body's transactionId into the envelope's
				// address info, and it does so before encoding.
				envelope.getAddressInfo().setMessageId(info.transactionId);
				
				if (!ResponseEncoder.encode(envelope, packet1)) {
                    return false;
				}

				return true;
			} else if (cmd.equals("UnSubscribeServiceResp")) {
				TextMessageBase packet2 = (TextMessageBase) packet;

				if (!ResponseEncoder.encode(envelope, packet2)) {
                    return false;
				}
				return true;
			} else if (cmd.equals("SyncOrderRelationResp")) {
				TextMessageBase packet3 = (TextMessageBase) packet;

				if (!ResponseEncoder.encode(envelope, packet3)) {
                    return false;
				}

				return true;
			} else if (cmd.equals("Fault")) {
				// the peer refused the request: the message fails with the fault
				return ResponseEncoder.encode(envelope, (TextMessageBase) packet);
			} else {
				Logger.log(new StringBuffer().append("ProvisionGateway(")
						.append(this.getName()).append(").setResponse : ")
						.append("command(").append(cmd).append(
								") not supported !").toString(),
						36028798092705792L);

				return (false);
			}
		} else {
			Logger.log(new StringBuffer().append("ProvisionGateway(").append(
					this.getName()).append(").setResponse : ").append(
					"fail to get command from packet !").toString(),
					36028798092705792L);

			return (false);
		}
	}

	/**
	 * create response and copy the request text into its info.
	 */
	private TextMessageBase buildResponse(TextPayload request) {
		// Every response starts with status 200. The request text is copied as transactionId into
		// the response's provisioning envelope, so the reply can be matched to its request, unless
		// that envelope is null.
		TextMessageBase response = this.createResponse(200);
		String text = request.getText();
		ProvisionEnvelope info = (ProvisionEnvelope) response.getMessageEnvelope();
		if (info != null) {
			info.transactionId = text;
		}
		return response;
	}

	/**
	 * create response by specified code
	 */
	protected TextMessageBase createResponse(int code) {
		return new TextMessageBase(code);
	}

	/**
	 * create sync response body
	 */
	protected ProvisionResponse createSyncData() {
		// The sync reply always reports result 0. Subclasses can override this to supply other
		// data.
		ProvisionResponse info = new ProvisionResponse("SyncOrderRelationResp");
		info.result = 0;
		return info;
	}

	/**
	 * Desciption: build response for request received
	 */
	protected final Packet getResponse(Packet packet) {
		TextPayload request = (TextPayload) packet;
		String cmd = request.getCommand();
		if (cmd == null || cmd.length() <= 0) {
			Logger.log(new StringBuffer().append("ProvisionGateway(").append(
					this.getName()).append(").getResponse : ").append(
					"invalid provision command !").toString(),
					36028798092705792L);

			return (null);
		}

		TextMessageBase response = null;
		// handleRequest runs only when the request status is 0, because of the short-circuit. A
		// non-zero status or a failed handling both lead to the fault branch.
		if (request.status == 0 && this.handleRequest(request)) {
			if (cmd.equals("SubscribeServiceReq")) {
				response = this.buildResponse(request);
				if (response != null) {
					ProvisionResponse body = new ProvisionResponse("SubscribeServiceResp");
					body.result = 0;
					// Hex form of the id that getMessage last stored in sessionId.
					String sid = Hex.encode(this.sessionId);
					body.transactionId = sid;
					response.setBody(body);
				}

			} else if (cmd.equals("UnSubscribeServiceReq")) {
				response = this.buildResponse(request);
				if (response != null) {
					ProvisionResponse body = new ProvisionResponse("UnSubscribeServiceResp");
					body.result = 0;
					response.setBody(body);
				}

			} else if (cmd.equals("SyncOrderRelationReq")) {
				response = this.buildResponse(request);
				if (response != null) {
					ProvisionResponse body = this.createSyncData();
					response.setBody(body);
				}
			} else {
				Logger.log(new StringBuffer().append("ProvisionGateway(")
						.append(this.getName()).append(").getResponse : ")
						.append("invalid provision request !").toString(),
						36028798092705792L);

				return (null);
			}
		} else {
			// The fault reply still carries the request text as transactionId through
			// buildResponse. Only its body and status differ from a normal reply.
			ServiceFault fault = new ServiceFault();
			response = this.buildResponse(request);
			if (response != null) {
				response.setBody(fault);
				// a SOAP Fault goes with the status 500
				response.setStatus(500);
			}
		}

		if (response != null) {
			// Sequence, address and meta are copied from the request so the reply goes back along
			// the same path and stays correlated with it.
			response.sequence = request.sequence;
			response.setAddress(request.getAddress());
			response.setMeta(request.getMeta());
		}

		return response;
	}
}
