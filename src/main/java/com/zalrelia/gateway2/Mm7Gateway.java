/*
 * Converts between internal Envelope messages and MM7 request and response packets. On the
 * outbound side, getRequest picks a submit or deliver packet from the enabled directions, and
 * setResponse dispatches the peer's reply to a decoder by its command name. On the inbound side,
 * getMessage decodes a request into a new Envelope, and getResponse builds the matching success
 * reply or a fault. One IdGenerator supplies ids for outbound deliveries and inbound envelopes.
 * The last inbound id is kept in transactionId, which createHeader reads when it builds a
 * SubmitRsp.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.mm7.ResponseDecoder;
import com.zalrelia.message.mm7.codec.DeliverReqDecoder;
import com.zalrelia.message.mm7.codec.DeliverReqEncoder;
import com.zalrelia.message.mm7.codec.DeliveryReportReqDecoder;
import com.zalrelia.message.mm7.codec.DeliveryReportReqEncoder;
import com.zalrelia.message.mm7.codec.ErrorDecoder;
import com.zalrelia.message.mm7.codec.ReadReplyReqDecoder;
import com.zalrelia.message.mm7.codec.SubmitReqDecoder;
import com.zalrelia.message.mm7.codec.SubmitReqEncoder;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.packet.mm7.Mm7Response;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.config.Config;
import com.zalrelia.protocol.mm7.DeliverReq;
import com.zalrelia.protocol.mm7.DeliverRsp;
import com.zalrelia.protocol.mm7.DeliveryReportReq;
import com.zalrelia.protocol.mm7.DeliveryReportRsp;
import com.zalrelia.protocol.mm7.ErrorDetail;
import com.zalrelia.protocol.mm7.Fault;
import com.zalrelia.protocol.mm7.ReadReplyRsp;
import com.zalrelia.protocol.mm7.StatusCode;
import com.zalrelia.protocol.mm7.SubmitReq;
import com.zalrelia.protocol.mm7.SubmitRsp;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.EncoderCodec;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.session2.Mm7Session;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

import java.io.File;

public class Mm7Gateway extends SmHttpGateway
{
	/**
	 * Written by createRequest for each decoded inbound request and read by createHeader; before
	 * any request it holds 0, so a SubmitRsp would then carry Hex.format(0) as its message id.
	 */
	protected long transactionId;
	
	/**
	 * Shared id source: every outbound deliver or delivery report and every envelope from
	 * createRequest consumes one value, so both uses draw from one sequence.
	 */
	private IdGenerator config;

	public Mm7Gateway(String gid)
	{
		super("gateway.mm7", gid);
		
		config = new IdGenerator(gid);
	}

	protected Mm7Gateway(String categoryId, String gid)
	{
		super(categoryId, gid);
		
		config = new IdGenerator(gid);
	}
	
	public void finalize()
	{
		super.finalize();

		config = null;
	}

	/**
	 * A session id is built from the gateway name and the formatted number, e.g. number 7 gives
	 * getName() + ".session[" + Hex.format(7) + "]". Transmitter and receiver types get an
	 * Mm7Session whose home is the subdirectory named Hex.format(number) under the gateway home.
	 * Any other type is left to the superclass.
	 */
	public AuthenticatedSession createSession(int number, String type)
	{
		AuthenticatedSession session = null;
			
		String sessionId = getName() + ".session[" + Hex.format(number) + "]";
			
		if (type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			Mm7Session mm7Session = new Mm7Session(type, sessionId);
			
			mm7Session.setId(number);
				
			String filename = Hex.format(number);
				
			mm7Session.setHome(new File(getHome(), filename));
			
			session = mm7Session;
		}
		else
		{
			session = super.createSession(number, type);
		}
			
		return session;
	}
	
	/**
	 * The Config parameter shadows the IdGenerator field of the same name; being final, every
	 * subclass gets an EncoderCodec here.
	 */
	public final Authenticator createAuthentication(Config config)
	{
		return new EncoderCodec(config);
	}
	
	/**
	 * Bit 0x1 is set when a session supports a submit-side command,
	 * bit 0x2 when it supports a deliver-side command.
	 */
	protected final int queryExportableMask()
	{
		int mask = 0x00000000;
		
		int index = 0;
		
		// Only types with at least one session count, so a role allowed by a type with no sessions
		// adds no bit; one type allowing only SubmitReq and another allowing only
		// DeliveryReportReq give 0x1 | 0x2 = 0x3.
		for ( ; index < SessionTypes.sessionTypes.length; ++index)
		{
			String type = SessionTypes.sessionTypes[index];
			
			if (countSessions(type) > 0)
			{
				mask |= (Mm7Session.isRoleAllowed(type, "SubmitReq") ? 0x00000001 : 0x00000000)
						| (Mm7Session.isRoleAllowed(type, "CancelReq") ? 0x00000001 : 0x00000000)
						| (Mm7Session.isRoleAllowed(type, "ReplaceReq") ? 0x00000001 : 0x00000000);
				
				mask |= (Mm7Session.isRoleAllowed(type, "DeliverReq") ? 0x00000002 : 0x00000000)
						| (Mm7Session.isRoleAllowed(type, "ReadReplyReq") ? 0x00000002 : 0x00000000)
						| (Mm7Session.isRoleAllowed(type, "DeliveryReportReq") ? 0x00000002 : 0x00000000);
			}
		}
		
		return mask;
	}
	
	/**
	 * Returns null when SubmitReqEncoder reports failure; the SubmitReq body is attached first so
	 * the encoder gets a packet already typed as a submit request.
	 */
	protected Mm7Request createSubmitPacket(Envelope message)
	{
		Mm7Request packet = new Mm7Request();
		
		packet.setBody(new SubmitReq());
		
		if (SubmitReqEncoder.encode(message, packet))
		{	
			return packet;
		}
		
		return null;
	}
	
	/**
	 * Same pattern with a DeliverReq body; null when encoding fails.
	 */
	protected Mm7Request createDeliverPacket(Envelope message)
	{
		Mm7Request packet = new Mm7Request();
		
		packet.setBody(new DeliverReq());
		
		if (DeliverReqEncoder.encode(message, packet))
		{
			return packet;
		}
		
		return null;
	}
	
	protected Mm7Request createDeliveryReportPacket(Envelope message)
	{
		Mm7Request packet = new Mm7Request();
		
		packet.setBody(new DeliveryReportReq());
		
		if (DeliveryReportReqEncoder.encode(message, packet))
		{
			return packet;
		}
		
		return null;
	}

	/**
	 * Submit takes precedence, but only for non-report messages: a report never goes out as
	 * SubmitReq and falls through to the deliver check. If neither direction applies, the message
	 * is logged as not exportable and null is returned; null also comes back when an encoder
	 * fails.
	 */
	protected final Packet getRequest(Envelope message)
	{
		if (isSubmitEnabled() && (! message.isReport()))
		{
			message.setOutbound(true);
			
			return createSubmitPacket(message);
		}
		
		if (isDeliverEnabled())
		{
			message.setOutbound(false);
			
			// The id is drawn before the report check, so report and non-report deliveries each
			// consume one value; a report stores it as report id, anything else as message id.
			long id = config.next();
			
			String strId = Hex.format(id);
		
			if (message.isReport())
			{
				message.setReportId(strId);
				
				return createDeliveryReportPacket(message);
			}
			
			message.setMessageId(strId);
			
			message.setReportRequested(isDeliverNeededReport());
			
			return createDeliverPacket(message);
		}
		
		Logger.log("MM7Gateway(" + getName() + ").getRequest : "
				+ "message is not exportable !", 36028798092705792L);
		
		return null;
	}
	
	/**
	 * Each call consumes one generator value and writes it both into the new header's message id
	 * and into transactionId.
	 */
	private Envelope createRequest()
	{
		Envelope message = new Envelope();
		
		message.setHeader(new PacketHeader());
		
		PacketHeader header = message.getHeader();
	
		transactionId = config.next();
	
		header.setMessageId(Hex.format(transactionId));
	
		message.setGatewayName(getName());
	
		return message;
	}
	
	/**
	 * The packet is cast to Mm7Request without a check. Each of the four decoded commands gets a
	 * fresh envelope from createRequest, so an id is consumed even when decoding then fails and
	 * null is returned; any other, null or empty command is logged and yields null.
	 */
	protected final Envelope getMessage(Packet request)
	{
		String command = ((Mm7Request) request).getCommand();
		
		if ((command != null) && (command.length() > 0))
		{
			if (command.equals("SubmitReq"))
			{
				Envelope message = createRequest();
				
				return SubmitReqDecoder.decode(message, (Mm7Request) request)
						? message : null;
			}
			else if (command.equals("DeliverReq"))
			{
				Envelope message = createRequest();
				
				return DeliverReqDecoder.decode(message, (Mm7Request) request)
						? message : null;
			}
			else if (command.equals("DeliveryReportReq"))
			{
				Envelope message = createRequest();
				
				return DeliveryReportReqDecoder.decode(message, (Mm7Request) request)
						? message : null;
			}
			
			else if (command.equals("ReadReplyReq"))
			{
				Envelope message = createRequest();
				
				return ReadReplyReqDecoder.decode(message, (Mm7Request) request)
						? message : null;
			}
			
			else
			{
				Logger.log("MM7Gateway(" + getName() + ").getMessage : "
						+ "command(" + command + ") not supported !",
						36028798092705792L);
			}
		}
		else
		{
			Logger.log("MM7Gateway(" + getName() + ").getMessage : "
					+ "fail to get command of MM7 !",
					36028798092705792L);
		}
		
		return null;
	}
	
	/**
	 * The four check methods are overridable hooks chosen by setResponse per reply command; by
	 * default each returns the result of the matching ResponseDecoder method.
	 */
	protected boolean checkSubmitRsp(Envelope message, Mm7Response response)
	{
		return ResponseDecoder.decodeSubmitRsp(message, response);
	}
	
	protected boolean checkDeliverRsp(Envelope message, Mm7Response response)
	{
		return ResponseDecoder.decodeDeliverRsp(message, response);
	}
	
	protected boolean checkDeliveryReportRsp(Envelope message, Mm7Response response)
	{
		return ResponseDecoder.decodeDeliveryReportRsp(message, response);
	}
	
	protected boolean checkReadReplyRsp(Envelope message, Mm7Response response)
	{
		return ResponseDecoder.decodeReadReplyRsp(message, response);
	}
	
	/**
	 * Returns the verdict for the reply command; a command outside the handled set, or a null or
	 * empty one, is logged and gives false.
	 */
	protected final boolean setResponse(Envelope message, Packet packet)
	{
		String command = ((Mm7Response) packet).getCommand();
		
		if ((command != null) && (command.length() > 0))
		{
			if (command.equals("SubmitRsp"))
			{
				return checkSubmitRsp(message, (Mm7Response) packet);
			}
			else if (command.equals("DeliverRsp"))
			{
				return checkDeliverRsp(message, (Mm7Response) packet);
			}
			else if (command.equals("DeliveryReportRsp"))
			{
				return checkDeliveryReportRsp(message, (Mm7Response) packet);
			}
			
			else if (command.equals("ReadReplyRsp"))
			{
				return checkReadReplyRsp(message, (Mm7Response) packet);
			}
			
			else if (command.equals("RSErrorRsp"))
			{
				// An RSErrorRsp body is itself the ErrorDetail, whereas a Fault wraps one that may
				// be absent.
				return ErrorDecoder.decode(message, (ErrorDetail) ((Mm7Response) packet).getBody());
			}
			else if (command.equals("Fault"))
			{
				Mm7Response response = (Mm7Response) packet;
				
				ErrorDetail detail = ((Fault) response.getBody()).getDetail();
					
				// A Fault without detail gives false with no logging.
				if (detail != null)
				{
					return ErrorDecoder.decode(message, detail);
				}
				
				return false;
			}
		}
		else
		{
			Logger.log("MM7Gateway(" + getName() + ").setResponse : "
					+ "fail to get command from packet !",
					36028798092705792L);
		}
			
		Logger.log("MM7Gateway(" + getName() + ").setResponse : "
				+ "command(" + command + ") not supported !",
				36028798092705792L);
		
		return false;
	}
	
	/**
	 * Answers 200 and copies sequence and the SOAP transaction id so the peer can match the reply to
	 * its request. Without a request SOAP header, the reply's transaction id is set to null.
	 */
	private Mm7Response buildResponse(Mm7Request request)
	{
		Mm7Response response = newResponse(200);
		
		response.sequence = request.sequence;
		
		Mm7EnvelopeBase requestHeader = (Mm7EnvelopeBase) request.getMessageEnvelope();
		
		String vcId = (requestHeader != null) ? requestHeader.getTransactionId() : null;
		
		Mm7EnvelopeBase responseHeader = (Mm7EnvelopeBase) response.getMessageEnvelope();
				
		// Without a response envelope nothing is copied and the response is still returned.
		if (responseHeader != null)
		{
			responseHeader.setTransactionId(vcId);
		}
		
		return response;
	}
	
	protected Mm7Response newResponse(int direct)
	{
		return new Mm7Response(direct);
	}
	
	/**
	 * The message id is transactionId formatted with Hex.format, i.e. the value the most recent
	 * createRequest call drew.
	 */
	protected SubmitRsp createHeader()
	{
		SubmitRsp header = new SubmitRsp();
		
		header.setStatus(StatusCode.SUCCESS);
		
		header.setMessageId(Hex.format(transactionId));
		
		return header;
	}
	
	/**
	 * Returns the reply for an inbound request, or null for an empty or unsupported command; a
	 * supported command with status 0 that passes handleRequest gets a success body of the
	 * matching response type.
	 */
	protected final Packet getResponse(Packet packet)
	{
		Mm7Response response = null;
		
		Mm7Request request = (Mm7Request) packet;
		
		String command = request.getCommand();
		
		if ((command != null) && (command.length() > 0))
		{	
			// handleRequest runs only when the status is already 0. A nonzero status or a failed
			// check leads to a Fault.
			if ((request.status == 0) && handleRequest(request))
			{	
				// handleRequest has already run when an unsupported command is found below, and
				// that case returns null with no fault.
				if (command.equals("SubmitReq"))
				{
					response = buildResponse(request);
					
					if (response != null)
					{
						response.setBody(createHeader());
					}
				}
					
				else if (command.equals("DeliverReq"))
				{
					response = buildResponse(request);
					
					if (response != null)
					{
						DeliverRsp rsp = new DeliverRsp();
						
						rsp.setStatus(StatusCode.SUCCESS);
						
						response.setBody(rsp);
					}
				}
					
				else if (command.equals("DeliveryReportReq"))
				{	
					response = buildResponse(request);
						
					if (response != null)
					{
						DeliveryReportRsp rsp = new DeliveryReportRsp();
						
						rsp.setStatus(StatusCode.SUCCESS);
									
						response.setBody(rsp);
					}
				}
					
				else if (command.equals("ReadReplyReq"))
				{
					response = buildResponse(request);
					
					if (response != null)
					{
						ReadReplyRsp rsp = new ReadReplyRsp();
						
						rsp.setStatus(StatusCode.SUCCESS);
						
						response.setBody(rsp);
					}
				}
					
				else
				{
					Logger.log("MM7Gateway(" + getName() + ").getResponse : "
							+ "invalid request command(" + command + ") !",
							36028798092705792L);
					
					return null;
				}
			}
			else
			{
				// rejected request: answer with a fault carrying the request status as code
				Fault fault = new Fault();
					
				ErrorDetail detail = new ErrorDetail();
								
				// The code is the status as decimal text: status 0 with a failed handleRequest
				// gives "0", status 12 gives "12".
				detail.setCode(Integer.toString(request.status));
				
				detail.setDescription("Client Error");
				
				fault.setDetail(detail);
								
				response = buildResponse(request);
				
				if (response != null)
				{
					response.setBody(fault);
					
					// Fault replies get status 500; success replies keep what newResponse(200) set
					// up.
					response.setStatus(500);
				}
			}
			
			if (response != null)
			{
				// Link, origin and route are copied so the reply travels back along the request's
				// path.
				response.index = request.index;
			
				response.setAddress(request.getAddress());
				response.setMeta(request.getMeta());
			}
		}
		else
		{
			// A request without a command gets no reply at all, not even a fault.
			Logger.log("MM7Gateway(" + getName() + ").getResponse : "
					+ "invalid parlay command !",
					36028798092705792L);
		}
			
		return response;
	}
}
