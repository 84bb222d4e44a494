/*
 * Builds the sessions and MM7 request packets for a gateway registered under the type
 * "gateway.mm7.gemini". createSession handles session types ending in "transmitter" or "receiver"
 * itself and passes every other type to the superclass. Each create*Packet method puts an empty
 * body into a PduBuilder and lets a matching encoder fill it from the envelope. The check*Rsp
 * methods pass response decoding to ResponseDecoder. createHeader builds a successful SubmitRsp
 * whose message id comes from the inherited transactionId.
 */
package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session2.Mm7CharsetSession;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.mm7.ResponseDecoder;
import com.zalrelia.message.mm7.codec.DeliverReqEncoder;
import com.zalrelia.message.mm7.codec.DeliveryReportReqEncoder;
import com.zalrelia.message.mm7.codec.SubmitReqEncoder;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.packet.mm7.PduBuilder;
import com.zalrelia.packet.mm7.Mm7Response;
import com.zalrelia.packet.mm7.ResponseImpl;
import com.zalrelia.protocol.mm7.DeliverReq;
import com.zalrelia.protocol.mm7.StatusCode;
import com.zalrelia.protocol.mm7.SubmitRsp;
import com.zalrelia.protocol.mm7.DeliveryReportReq;
import com.zalrelia.a.c.mm7.ShortCodeRequest;

import java.io.File;

/**
 * only regard 2 used sessions
 */
public final class Mm7Gateway2 extends Mm7Gateway
{
	public Mm7Gateway2(String name)
	{
		super("gateway.mm7.gemini", name);	
	}

	public final AuthenticatedSession createSession(int id, String type)
	{
		Mm7CharsetSession session;
		// The session name is the gateway name followed by ".session[" and the hex id; the same
		// hex id also names the session's home subdirectory under the gateway home.
		String sessionName = new StringBuffer().append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		
		// Only the suffix of the type is tested, so a type such as "x.transmitter" matches but
		// "transmitter.x" falls through to the superclass.
		if (type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			session = new Mm7CharsetSession(type, sessionName);
		
			session.setId(id);
			session.setHome(new File(getHome(), Hex.toHex(id)));
			return session;
		}
		
		return super.createSession(id, type);
	}
/**
	 * Submit请求包
	 */
	protected final Mm7Request createSubmitPacket(Envelope env)
	{
		PduBuilder builder = new PduBuilder();

		// The gemini SubmitReq carries the short code after the standard fields.
		builder.setBody(new ShortCodeRequest());

		// When the encoder returns false the builder is dropped and null is returned, so callers
		// of all three create*Packet methods must check for null.
		if (SubmitReqEncoder.encode(env, builder))
		{
			return builder;
		}

		return null;
	}
	/**
	 * Deliver请求包
	 */
	protected final Mm7Request createDeliverPacket(Envelope env)
	{
		PduBuilder builder = new PduBuilder();

		builder.setBody(new DeliverReq());
		
		if (DeliverReqEncoder.encode(env, builder))
		{
			return builder;
		}

		return null;
	}
	/**
	 * Deliver报告
	 */
	protected final Mm7Request createDeliveryReportPacket(Envelope env)
	{
		PduBuilder builder = new PduBuilder();

		builder.setBody(new DeliveryReportReq());
		
		if (DeliveryReportReqEncoder.encode(env, builder))
		{
			return builder;
		}

		return null;
	}

	protected final Mm7Response newResponse(int mask)
	{
		return new ResponseImpl(mask);
	}

	protected final boolean checkSubmitRsp(Envelope env, Mm7Response response)
	{
		return ResponseDecoder.decodeSubmitRsp(env, response);
	}

	protected final boolean checkDeliverRsp(Envelope env, Mm7Response response)
	{
		return ResponseDecoder.decodeDeliverRsp(env, response);
	}

	protected final boolean checkDeliveryReportRsp(Envelope env, Mm7Response response)
	{
		return ResponseDecoder.decodeDeliveryReportRsp(env, response);
	}

	protected final boolean checkReadReplyRsp(Envelope env, Mm7Response response)
	{
		return ResponseDecoder.decodeReadReplyRsp(env, response);
	}

	protected final SubmitRsp createHeader()
	{
		SubmitRsp header = new SubmitRsp();

		header.setStatus(StatusCode.SUCCESS);
		// transactionId is not changed here; the header takes its current value, written in hex.
		header.setMessageId(Hex.toHex(transactionId));

		return header;
	}
}
