package com.zalrelia.gateway2;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session2.Mm7CharsetSession;
import com.zalrelia.message.Envelope;
import com.zalrelia.envelope.mm7.ResponseChecks;
import com.zalrelia.envelope.mm7.request.DeliverFiller;
import com.zalrelia.envelope.mm7.request.ReportFiller;
import com.zalrelia.envelope.mm7.request.SubmitFiller;
import com.zalrelia.packet.mm7.Mm7Packet;
import com.zalrelia.packet.mm7.PduBuilder;
import com.zalrelia.packet.mm7.Response;
import com.zalrelia.packet.mm7.ResponseImpl;
import com.zalrelia.protocol.mm7.DeliverBody;
import com.zalrelia.protocol.mm7.Mm7Codes;
import com.zalrelia.protocol.mm7.Mm7Header;
import com.zalrelia.protocol.mm7.ReportBody;
import com.zalrelia.a.c.mm7.Mm7TransactionHeader;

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
		String sessionName = new StringBuffer().append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		
		// Types are matched only by suffix, so any type ending in transmitter or receiver gets a
		// charset session.
		if (type.endsWith("transmitter") || type.endsWith("receiver"))
		{
			session = new Mm7CharsetSession(type, sessionName);
		
			session.setId(id);
			session.setStorage(new File(getBaseDirectory(), Hex.toHex(id)));
			return session;
		}
		
		// All other types use the parent's sessions.
		return super.createSession(id, type);
	}
/**
	 * Submit请求包
	 */
	protected final Mm7Packet createSubmitPacket(Envelope env)
	{
		PduBuilder builder = new PduBuilder();

		// The transaction header goes in first, ahead of whatever the filler adds.
		builder.add(new Mm7TransactionHeader());

		// Null when the filler rejects the envelope, so callers must check before sending.
		if (SubmitFiller.fill(env, builder))
		{
			return builder;
		}

		return null;
	}
	/**
	 * Deliver请求包
	 */
	protected final Mm7Packet createDeliverPacket(Envelope env)
	{
		PduBuilder builder = new PduBuilder();

		builder.add(new DeliverBody());
		
		if (DeliverFiller.fill(env, builder))
		{
			return builder;
		}

		return null;
	}
	/**
	 * Deliver报告
	 */
	protected final Mm7Packet createDeliveryReportPacket(Envelope env)
	{
		PduBuilder builder = new PduBuilder();

		builder.add(new ReportBody());
		
		if (ReportFiller.fill(env, builder))
		{
			return builder;
		}

		return null;
	}

	protected final Response newResponse(int mask)
	{
		return new ResponseImpl(mask);
	}

	protected final boolean checkSubmitRsp(Envelope env, Response response)
	{
		return ResponseChecks.checkSubmitRsp(env, response);
	}

	protected final boolean checkDeliverRsp(Envelope env, Response response)
	{
		return ResponseChecks.checkDeliverRsp(env, response);
	}

	protected final boolean checkDeliveryReportRsp(Envelope env, Response response)
	{
		return ResponseChecks.checkDeliveryReportRsp(env, response);
	}

	protected final boolean checkReadReplyRsp(Envelope env, Response response)
	{
		return ResponseChecks.checkReadReplyRsp(env, response);
	}

	protected final Mm7Header createHeader()
	{
		Mm7Header header = new Mm7Header();

		header.setMessageType(Mm7Codes.DEFAULT_TYPE);
		// Reads the inherited transactionId at call time, so the header carries whatever value it
		// holds then.
		header.setTransactionId(Hex.toHex(transactionId));

		return header;
	}
}
