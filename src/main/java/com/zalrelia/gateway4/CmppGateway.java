/*
 * Moves CMPP traffic between the gateway's envelopes and CMPP packets. Outgoing envelopes become
 * submit or deliver packets in getRequest, and the peer's replies are written back into the
 * envelope's address info by setResponse. Incoming packets become envelopes in getMessage, and
 * getResponse builds the reply for each request. The sequence field links two of these steps:
 * getMessage draws an id for an incoming submit, and getResponse later returns that id as the
 * submit reply's msgId. A per-gateway IdGenerator supplies ids both for incoming submits and for
 * outgoing delivers.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.CmppAuthenticator;
import com.zalrelia.gateway.BaseGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.SessionTypes;
import com.zalrelia.session.impl.Session;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.h.convert.CmppConverter;
import com.zalrelia.packet.Packet;
import com.zalrelia.cmpp.CMPPActiveTestResponse;
import com.zalrelia.cmpp.CMPPSubmitResponse;
import com.zalrelia.cmpp.CmppCancel;
import com.zalrelia.cmpp.CmppDeliver;
import com.zalrelia.cmpp.CmppMessage;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppQuery;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.DeliverResponse;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.cmpp.QueryRequest;
import com.zalrelia.cmpp.QueryResponse;
import com.zalrelia.cmpp.StatusCodes;
import com.zalrelia.cmpp.TerminateResponse;
import com.zalrelia.config.Config;

import java.io.File;

public class CmppGateway extends BaseGateway
{
	/**
	 * Holds the id most recently drawn for an incoming submit. getResponse reads it, so for a
	 * given packet getMessage must run before getResponse, with no other submit handled in
	 * between.
	 */
	protected long sequence;
	protected IdGenerator sequencer;

	public CmppGateway(String name)
	{
		this("gateway.cmpp", name);	

		sequencer = new IdGenerator(name);
	}

	protected CmppGateway(String type, String name)
	{
		super(type, name);

		sequencer = new IdGenerator(name);
	}

	public void finalize()
	{
		super.finalize();
		sequencer = null;
	}

	public final Authenticator createAuthentication(Config config)
	{
		
		return new CmppAuthenticator(config);
	}
	/**
	 * Bit 1 is set when an active session type allows command 4,
	 * bit 2 when it allows command 5.
	 */
	protected final int queryExportableMask()
	{
		// Example: if the active types allow command 5 but none allows 4, the mask is 2. If both
		// are allowed it is 3, and with no active sessions it is 0.
		int mask = 0;

		for (int i=0; i<SessionTypes.sessionTypes.length; i++)
		{
			String session = SessionTypes.sessionTypes[i];

			// Types with no current session are skipped, so a permission counts only while a
			// session of that type exists.
			if (countSessions(session) > 0)
			{
				mask = (mask | (Session.isAllowedForSession(session, 4) ? 1 : 0))
					| (Session.isAllowedForSession(session, 5) ? 2 : 0);
			}
		}

		return mask;
	}

	public AuthenticatedSession createSession(int id, String type)
	{
		Session session;
		String sessionName = new StringBuffer().append(getName()).append(".session[").append(Hex.toHex(id)).append("]").toString();
		
		if (SessionRoles.hasRole(type))
		{
			session = new Session(type, sessionName);
		
			session.setId(id);
			session.setHome(new File(getHome(), Hex.toHex(id)));
			return session;
		}
		
		return super.createSession(id, type);
	}

// Packet operation
	protected CmppMessage buildSubmit(Envelope env)
	{
		CmppMessage submit = new CmppMessage();

		if (CmppConverter.fillSubmitRequest(env, submit))
		{
			return submit;
		}

		return null;
	}

	protected CmppDeliver buildDeliver(Envelope env)
	{
		CmppDeliver deliver = new CmppDeliver();

		if (CmppConverter.fillDeliverRequest(env, deliver))
		{
			return deliver;
		}

		return null;
	}

	protected final Packet getRequest(Envelope env)
	{
		Packet packet;

		// Submit takes priority. A non-pending envelope is marked pending and sent as a submit. On
		// the next call for the same envelope, if the deliver mask is set, it takes the deliver
		// branch and its new id goes to setRetryId.
		if (isSubmitMaskSet() && !env.isPending())
		{
			env.setPending(true);
			packet = buildSubmit(env);
		}
		else if (isDeliverMaskSet())
		{
			// A fresh id is drawn on every deliver attempt. A pending envelope keeps its message
			// id and records the new one as its retry id.
			// A report keeps the id of the message it reports and takes the new one as its report id.
			String id = Hex.toHex(sequencer.nextId());

			if (env.isPending())
			{
				env.setRetryId(id);
			}
			else if (env.isReport())
			{
				env.setReportMessageId(id);
			}
			else
			{
				env.setMessageId(id);
				env.setDeliverNeededReport(isDeliverNeededReport());
			}
			// Pending is cleared before the deliver is built, so a later call with the submit mask
			// set would submit the envelope again.
			env.setPending(false);
			packet = buildDeliver(env);
		}
		else 
		{
			packet = null;
		
			Logger.log(new StringBuffer().append("CMPPGateway(").append(getName()).append(").getRequest : ")
				.append("message is not exportable !").toString(), 18014399583223808L);
		}

		return packet;
	}

	protected Envelope getMessage(Packet packet)
	{
		Envelope env = null;
		CmppPacket cmpp = (CmppPacket)packet;

		// For an incoming submit a new id is drawn before conversion. If fillSubmitMessage fails
		// the envelope is null, but sequence has already advanced.
		if (cmpp.commandId == 4)
		{
			CmppMessage submit = (CmppMessage)packet;

			env = new Envelope();
			env.setBody(new MessageBuilder());
			env.setStatus(submit.status);
			env.setOrigin(getName());

			PacketHeader info = env.getHeader();

			sequence = sequencer.nextId();
			info.setMessageId(Hex.toHex(sequence));
			// The id the SUBMIT_RESP gives back is also the message's own id here; a report names it.
			env.setMessageId(info.getMessageId());

			if (CmppConverter.fillSubmitMessage(env, submit) == false)
			{
				env = null;
			}
		}
		else if (cmpp.commandId == 5)
		{
			// For a deliver no id is drawn here; the envelope keeps whatever ids
			// fillDeliverMessage sets.
			CmppDeliver deliver = (CmppDeliver)packet;

			env = new Envelope();
			env.setBody(new MessageBuilder());
			env.setStatus(deliver.status);
			env.setOrigin(getName());

			if (CmppConverter.fillDeliverMessage(env, deliver) == false)
			{
				env = null;
			}
		}
		else 
		{
			Logger.log(new StringBuffer().append("CMPPGateway(").append(getName()).append(").getMessage : ")
				.append("fail to get message from packet !").toString(), 36028798092705792L);
		}

		return env;
	}

	protected final boolean setResponse(Envelope env, Packet packet)
	{
		boolean flag = false;
		CmppPacket cmpp = (CmppPacket)packet;

		// -2147483644 is 0x80000004, the high bit set over command 4, and the packet is treated as
		// a CMPPSubmitResponse.
		if (cmpp.commandId == -2147483644)
		{
			CMPPSubmitResponse response = (CMPPSubmitResponse)packet;
			AddressInfo info = env.getAddressInfo();

			info.setTimestamp(System.currentTimeMillis());
			info.setSequenceNumber(response.sequence);
			info.setMessageId(Hex.toHex(response.msgId));
			info.setResult(response.result);
			info.setDescription(StatusCodes.describe(response.result));
			
			flag = true;
		}
		else if (cmpp.commandId == -2147483643)
		{
			DeliverResponse response = (DeliverResponse)packet;
			AddressInfo info = env.getAddressInfo();

			info.setTimestamp(System.currentTimeMillis());
			info.setSequenceNumber(response.sequence);

			// A pending envelope records the peer's msgId as its retry id, which leaves the
			// message id already held in the address info unchanged.
			if (env.isPending())
			{
				env.setRetryId(Hex.toHex(response.msgId));
			}
			else
			{
				info.setMessageId(Hex.toHex(response.msgId));
			}
			info.setResult(response.result);
			info.setDescription(StatusCodes.describe(response.result));

			flag = true;
		}
		else
		{
			Logger.log(new StringBuffer().append("CMPPGateway(").append(getName()).append(").setResponse : ")
				.append("fail to set response of packet !").toString(), 36028798092705792L);
		}

		return flag;
	}

	protected Packet getResponse(Packet packet)
	{
		Packet response = null;
		CmppPacket cmpp = (CmppPacket)packet;
		
		// Every reply built here takes the request's sequence number, so the peer can match it to
		// the request.
		switch (cmpp.commandId)
		{
		// Commands 1, 2, 6, 7 and 8 get a reply that carries only the sequence number;
		// handleRequest is not called for them.
		case 1:
			response = new CmppStatusResponse(cmpp.sequence);	break;
		case 2:
			response = new TerminateResponse(cmpp.sequence);	break;
		case 4:
			// msgId is the sequence field last drawn in getMessage, and it is set only when the
			// incoming status is 0.
			response = new CMPPSubmitResponse(cmpp.sequence);

			// A nonzero incoming status is echoed as the result. With status 0 the result is 0
			// only if the packet is taken, else 9 (other error).
			if (cmpp.status == 0)
			{
				(((CMPPSubmitResponse)response)).result = (handleRequest(cmpp) ? 0 : 9);
				(((CMPPSubmitResponse)response)).msgId  = sequence;
			}
			else
			{
					(((CMPPSubmitResponse)response)).result = cmpp.status;
			}
			break;
		case 5:
			response = new DeliverResponse(cmpp.sequence);

			// Deliver follows the submit rule: status 0 with handleRequest true gives 0, status 0
			// with false gives 9, and status 3 gives 3. msgId always echoes the deliver's own id.
			if (cmpp.status == 0)
			{
				(((DeliverResponse)response)).result = (handleRequest(cmpp) ? 0 : 9);
			}
			else
			{
				(((DeliverResponse)response)).result = cmpp.status;
			}
			
			(((DeliverResponse)response)).msgId  = (((CmppDeliver)cmpp)).msgId;
			break;
		case 6:
			response = new CmppQuery(cmpp.sequence);	break;
		case 7:
			response = new CmppCancel(cmpp.sequence);	break;
		case 8:
			response = new CMPPActiveTestResponse(cmpp.sequence);	break;
		case 9:
			// Unlike commands 4 and 5, handleRequest runs whatever the incoming status is. If it
			// fails, the reply status is the incoming status, or 9 when that is 0. msgId, data and
			// extra are copied from the request.
			response = new QueryResponse(cmpp.sequence);

			(((QueryResponse)response)).status = (handleRequest(cmpp) ? (byte)0 : (byte)(cmpp.status != 0 ? cmpp.status : 9));
			(((QueryResponse)response)).msgId  = (((QueryRequest)cmpp)).msgId;
			(((QueryResponse)response)).data   = (((QueryRequest)cmpp)).data;
			(((QueryResponse)response)).extra  = (((QueryRequest)cmpp)).extra;
			break;
		default:
			Logger.log(new StringBuffer().append("CMPPGateway(").append(getName()).append(").getResponse : ")
				.append("invalid CMPP request !").toString(), 36028798092705792L);

			// Unknown commands return null before any index or address is copied, so callers must
			// handle a missing reply.
			return null;
		}
		
		// The reply carries the request's queue index and address so the caller can pair them.
		response.index = cmpp.index; 
		response.setAddress(cmpp.getAddress());

		return response;
	}
}
