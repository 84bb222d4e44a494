/*
 * Adapts a generic packet session to SGIP, the binary protocol that this session's bind, submit,
 * deliver, report and unbind packets belong to. loadUserProfiles reads account data from the
 * authenticator and derives the node id. It must succeed before login or accept, because both read
 * that state. Outgoing messages go through preprocess: numbers get the prefix and the "86" country
 * code, UCS2 text is converted, and header gaps are filled. Incoming messages go through
 * postprocess, which reverses those steps before the base class handles them. login, accept and
 * logout run the bind and unbind exchanges synchronously over the SGIP connector.
 */
package com.zalrelia.sgip.session;

import com.zalrelia.Codec;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.network.connector.sgip.SgipConnector;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.sgip.BindRequest;
import com.zalrelia.packet.sgip.BindResponse;
import com.zalrelia.packet.sgip.DeliverRequest;
import com.zalrelia.packet.sgip.PacketTypes;
import com.zalrelia.packet.sgip.ReportRequest;
import com.zalrelia.packet.sgip.Response;
import com.zalrelia.packet.sgip.StatusCodes;
import com.zalrelia.packet.sgip.SubmitRequest;
import com.zalrelia.packet.sgip.UnbindMessage;
import com.zalrelia.packet.sgip.UnbindRequest;
import com.zalrelia.core.Session;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.session.PacketSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.util.address.AddressCodec;

public final class SgipSession
	extends PacketSession
{
	/**
	 * Node id stamped into every bind, unbind and message header this session writes. It is set
	 * only by loadUserProfiles and stays 0 until then.
	 */
	private int nodeId;

	/**
	 * Authenticator captured by loadUserProfiles. login reads it outside its try block, so calling
	 * login before a successful load fails with an uncaught NullPointerException.
	 */
	private Authenticator profile;

	/**
	 * Profile values. The prefix is passed to AddressCodec. The service code becomes the SP number
	 * or alternate number, and the enterprise code becomes the corp id.
	 */
	private String prefix, serviceCode, enterpriseCode;

	public SgipSession(final String name, final String type)
	{
		super(name, type, new SgipConnector());
	}

	/**
	 * Drops the profile references after the base class has released its own state.
	 */
	public final void finalize()
	{
		super.finalize();

		profile = null;
		prefix = serviceCode = enterpriseCode = null;
	}

	public final boolean loadUserProfiles()
	{
		profile = getAuthenticator();
		if (profile == null)
		{
			Logger.log("SGIPSession(" + getName() + ").loadUserProfiles : " +
				"fail to get authenticate !", 36028797287399424L);
			return (false);
		}
		else
		{
			// A missing or empty enterprise code fails the load, because the node id below is
			// parsed from it.
			enterpriseCode = profile.getValue("\\enterprise_code", null);
			if (enterpriseCode == null || enterpriseCode.length() <= 0)
			{
				Logger.log("SGIPSession(" + getName() + ").loadUserProfiles : " +
					"invalid enterprise code !", 36028797287399424L);
				return (false);
			}
		}

		serviceCode = profile.getValue("\\service_code", null);
		prefix = profile.getValue("\\prefix", null);

		// node id is built from the optional 4-digit area code and the enterprise code
		String value = profile.getValue("\\enterprise_code.area", null);
		if (value != null && value.length() == 4)
		{
			// Long arithmetic keeps the sum exact, and the int cast keeps its low 32 bits. For
			// area "0755" and enterprise "12345", 3000000000 + 75500000 + 12345 = 3075512345,
			// which is stored as -1219454951. A non-numeric area or code makes Long.parseLong
			// throw, and this method does not catch it.
			nodeId = (int)(3000000000l + Long.parseLong(value) * 100000l +
				Long.parseLong(enterpriseCode));
		}
		else
			nodeId = (int)(300000l + Long.parseLong(enterpriseCode));

		return (true);
	}

	public final boolean isSendable(final Packet packet)
	{
		return (PacketTypes.isMessageType(packet.commandId));
	}

	public final boolean isReceivable(final Packet packet)
	{
		return (PacketTypes.isRequestType(packet.commandId));
	}

	/**
	 * Claims the submit, deliver and report requests (3, 4, 5) and the same ids with the high bit
	 * set.
	 */
	public final boolean isHandled(final Packet packet)
	{
		switch (packet.commandId)
		{
		case 0x80000003:
		case 0x80000004:
		case 0x80000005:
		case 3:
		case 4:
		case 5:
			return (true);
		default:
			return (false);
		}
	}

	/**
	 * Only the unbind request (2) and its high-bit counterpart are reported as supported.
	 */
	public final boolean isSupported(final Packet packet)
	{
		if (packet.commandId == 2 ||
			packet.commandId == 0x80000002)
			return (true);
		else
			return (false);
	}

	/**
	 * No packet is ever accepted through this hook.
	 */
	public final boolean isAcceptable(final Packet packet)
	{
		return (false);
	}

	/**
	 * Direction mapping lives in matchesSessionType. isImportable below uses the mirror image of
	 * it: a client role imports what the matching server role exports, and the reverse.
	 */
	public final boolean isExportable(final Packet packet)
	{
		final String type = getType();
		final int command = packet.commandId;
		return (matchesSessionType(type, command));
	}

	public final boolean isImportable(final Packet packet)
	{
		final String type = getType();
		final int command = packet.commandId;
		if (type.equals("session.client.transmitter"))
			return (PacketTypes.isSubmitType(command));
		else
		if (type.equals("session.client.receiver"))
			return (PacketTypes.isReceiverType(command));
		else
		if (type.equals("session.client.transceiver"))
			return (PacketTypes.isTransceiverType(command));
		else
		if (type.equals("session.server.transmitter"))
			return (PacketTypes.isTransmitterType(command));
		else
		if (type.equals("session.server.receiver"))
			return (PacketTypes.isDeliverType(command));
		else
		if (type.equals("session.server.transceiver"))
			return (PacketTypes.isReportType(command));
		else
			return (false);
	}

	protected final boolean preprocess(final Packet packet)
	{
		// outgoing numbers get the prefix and the "86" country code, UCS2 content becomes GB2312
		switch (packet.commandId)
		{
		case 3:
			{
				// Corp id and SP number are filled before the prefix and country code are applied,
				// so a caller-supplied SP number that does not begin with the service code is
				// overwritten.
				fillSubmitNumbers(serviceCode, enterpriseCode, (SubmitRequest)packet);
				SubmitRequest request = (SubmitRequest)packet;
				// The prefix goes on first and "86" second, and postprocess undoes them in the
				// opposite order. Only 11-character results get "86", so "13800138000" becomes
				// "8613800138000", while numbers of any other length pass unchanged.
				request.destNumbers = AddressCodec.addPrefix(prefix, request.destNumbers);
				if (request.chargeNumber != null && request.chargeNumber.length() == 11 &&
					request.chargeNumber.startsWith("86") == false)
					request.chargeNumber = "86" + request.chargeNumber;
				if (request.destNumbers != null && request.destNumbers.length > 0)
				{
					for (int index = 0; index < request.destNumbers.length; index++)
					{
						if (request.destNumbers[index] != null &&
							request.destNumbers[index].length() == 11 &&
							request.destNumbers[index].startsWith("86") == false)
						{
							request.destNumbers[index] =
								"86" + request.destNumbers[index];
						}
					}
				}
				// Coding 8 is switched to 15 even when there is no content, and messageLength is
				// recomputed only when the content was converted.
				if (request.dataCoding == 8)
				{
					request.dataCoding = 15;
					if (request.messageContent != null && request.messageContent.length > 0)
					{
						request.messageContent = Unicoder.decodeUnicode(request.messageContent, "gb2312");
						request.messageLength = (request.messageContent != null) ?
							request.messageContent.length : 0;
					}
				}
			}
			break;
		case 4:
			{
				DeliverRequest request = (DeliverRequest)packet;
				request.userNumber = AddressCodec.addPrefix(prefix, request.userNumber);
				if (request.userNumber != null && request.userNumber.length() == 11 &&
					request.userNumber.startsWith("86") == false)
					request.userNumber = "86" + request.userNumber;
				if (request.dataCoding == 8)
				{
					request.dataCoding = 15;
					if (request.messageContent != null && request.messageContent.length > 0)
					{
						request.messageContent = Unicoder.decodeUnicode(request.messageContent, "gb2312");
						request.messageLength = (request.messageContent != null) ?
							request.messageContent.length : 0;
					}
				}
			}
			break;
		case 5:
			{
				fillReportFields(serviceCode, (ReportRequest)packet);
				ReportRequest request = (ReportRequest)packet;
				request.userNumber = AddressCodec.addPrefix(prefix, request.userNumber);
				if (request.userNumber != null && request.userNumber.length() == 11 &&
					request.userNumber.startsWith("86") == false)
					request.userNumber = "86" + request.userNumber;
			}
			break;
		}

		// Message-type packets are cast to Response here, so every packet PacketTypes counts as a
		// message must extend Response.
		if (PacketTypes.isMessageType(packet.commandId))
			fillHeader(nodeId, (Response)packet);

		return (super.preprocess(packet));
	}

	protected final boolean postprocess(final Packet packet)
	{
		// incoming numbers lose the "86" country code, GB2312 content becomes UCS2
		switch (packet.commandId)
		{
		case 3:
			{
				// Incoming submits are also given the local corp id and service code, in the same
				// way as outgoing ones.
				fillSubmitNumbers(serviceCode, enterpriseCode, (SubmitRequest)packet);
				SubmitRequest request = (SubmitRequest)packet;
				if (request.destNumbers != null && request.destNumbers.length > 0)
				{
					for (int index = 0; index < request.destNumbers.length; index++)
					{
						// Only 13-character numbers starting with "86" are stripped, so
						// "8613800138000" becomes "13800138000" before the prefix is removed.
						if (request.destNumbers[index] != null &&
							request.destNumbers[index].length() == 13 &&
							request.destNumbers[index].startsWith("86"))
						{
							request.destNumbers[index] =
								request.destNumbers[index].substring(2);
						}
						request.destNumbers[index] =
							AddressCodec.removePrefix(prefix, request.destNumbers[index]);
					}
				}
				if (request.chargeNumber != null && request.chargeNumber.length() == 13 &&
					request.chargeNumber.startsWith("86"))
					request.chargeNumber = request.chargeNumber.substring(2);
				// Coding 15 is the reverse of preprocess: it is set back to 8 and the content is
				// converted back.
				if (request.dataCoding == 15)
				{
					request.dataCoding = 8;
					if (request.messageContent != null && request.messageContent.length > 0)
					{
						request.messageContent = Unicoder.encodeUnicode(request.messageContent, "gb2312");
						request.messageLength = (request.messageContent != null) ?
							request.messageContent.length : 0;
					}
				}
			}
			break;
		case 4:
			{
				DeliverRequest request = (DeliverRequest)packet;
				String number = request.userNumber;
				if (number != null && number.length() == 13 &&
					number.startsWith("86"))
					request.userNumber = number.substring(2);
				request.userNumber = AddressCodec.removePrefix(prefix, request.userNumber);
				if (request.dataCoding == 15)
				{
					request.dataCoding = 8;
					if (request.messageContent != null && request.messageContent.length > 0)
					{
						request.messageContent = Unicoder.encodeUnicode(request.messageContent, "gb2312");
						request.messageLength = (request.messageContent != null) ?
							request.messageContent.length : 0;
					}
				}
			}
			break;
		case 5:
			{
				fillReportFields(serviceCode, (ReportRequest)packet);
				ReportRequest request = (ReportRequest)packet;
				String number = request.userNumber;
				if (number != null && number.length() == 13 &&
					number.startsWith("86"))
					request.userNumber = number.substring(2);
				request.userNumber = AddressCodec.removePrefix(prefix, request.userNumber);
			}
			break;
		}

		// Incoming packets with a zero node id or seqHigh are stamped with this session's values
		// before the base class sees them.
		if (PacketTypes.isMessageType(packet.commandId))
			fillHeader(nodeId, (Response)packet);

		return (super.postprocess(packet));
	}

	public final boolean login()
	{
		BindRequest packet;

		packet = new BindRequest();
		packet.nodeId = nodeId;
		// The bind is identified by node id, timestamp and sequence, and the response must echo
		// all three exactly.
		packet.seqHigh = Codec.toTimestamp(System.currentTimeMillis());
		packet.loginName = profile.getValue("\\account", null);
		packet.password = profile.getValue("\\password", null);
		// A session that builds its connection only when data is available always binds with
		// sequence 1, instead of drawing the next sequence number.
		packet.sequence = isBuildWhenDataAvailable() ?
			1 : getSequence();

		String type = getType();
		// Any role ending in "transmitter" binds with login type 1, and reader roles bind with
		// type 2. Other roles fail before anything is written.
		if (type.endsWith("transmitter"))
			packet.loginType = 1;
		else
		if (SessionRoles.isReaderType(getType()))
			packet.loginType = 2;
		else
		{
			Logger.log("SGIPSession(" + getName() + ").login : " +
				"invalid session type(" + getType() + ") !", 36028797287399424L);
			return (false);
		}

		if (packet.isValid() == false)
		{
			Logger.log("SGIPSession(" + getName() + ").login : " +
				"invalid SGIP connect !", 36028797287399424L);
			return (false);
		}

		try
		{
			((SgipConnector)getConnector()).write(packet);

			Response response;

			response = (Response) ((SgipConnector)getConnector()).read();
			if (response == null)
			{
				Logger.log("SGIPSession(" + getName() + ").login : " +
					"fail to read packet !", 36028797287399424L);
				return (false);
			}
			// The first packet read must be the bind response. Anything else, including an
			// interleaved request, aborts the login.
			if (response.commandId != 0x80000001)
			{
				Logger.log("SGIPSession(" + getName() + ").login : " +
					"invalid bind response packet !", 36028797287399424L);
				return (false);
			}
			if (packet.nodeId != response.nodeId ||
				packet.seqHigh != response.seqHigh || packet.sequence != response.sequence)
			{
				Logger.log("SGIPSession(" + getName() + ").login : " +
					"sequence is not according to previous !", 36028797287399424L);
				return (false);
			}

			// A non-zero bind status is logged using StatusCodes' text and leaves the session
			// unauthenticated.
			if (((BindResponse)response).status != 0)
			{
				Logger.log("SGIPSession(" + getName() + ").login : " +
					StatusCodes.getMessage(((BindResponse)response).status) +
					" !", 36028797287399424L);
				return (false);
			}

			setAuthenticated(true);
			return (true);
		}
		catch (Exception error)
		{
			Logger.log("SGIPSession(" + getName() + ").login : " +
				error.getMessage(), 36028797287399424L);
			Logger.log("SGIPSession(" + getName() + ").login : " + "unexpected exit !",
				36028797287399424L);
			return (false);
		}
	}

	public final boolean accept()
	{
		try
		{
			Response response;

			// Server side: the first packet from the peer must be a bind. Its login type fixes
			// this session's role before any reply is sent.
			response = (Response) ((SgipConnector)getConnector()).read();
			if (response == null)
			{
				Logger.log("SGIPSession(" + getName() + ").accept : " +
					"fail to read packet !", 36028797287399424L);
				return (false);
			}
			if (response.commandId != 1)
			{
				Logger.log("SGIPSession(" + getName() + ").accept : " +
					"invalid bind packet !", 36028797287399424L);
				return (false);
			}

			BindRequest request = (BindRequest)response;
			switch (request.loginType)
			{
			case 1:
				setType("session.server.transmitter");
				break;
			case 2:
				setType("session.server.receiver");
				break;
			default:
				Logger.log("SGIPSession(" + getName() + ").accept : " +
					"invalid login type(" + request.loginType + ") !", 36028797287399424L);
				return (false);
			}

			BindResponse packet;

			// The reply echoes the request's sequence, node id and seqHigh so the peer can match
			// it.
			packet = new BindResponse(((BindRequest)response).sequence);
			packet.nodeId = request.nodeId;
			packet.seqHigh = request.seqHigh;

			Session manager = getOwner();
			// When the owner is a gateway and it reports true for this slot and role, status 2 is
			// sent and the credential check is skipped.
			if (manager instanceof ManagerGateway)
			{
				ManagerGateway gateway = (ManagerGateway)manager;
				if (gateway.hasSessionWithinLimit(getSlot(), getType()) == true)
					packet.status = 2;
			}
			// Both account and password must match the profile through Strings.matches. A mismatch
			// gives status 1. A null profile throws, and the catch below turns that into a false
			// return.
			if (packet.status == 0 &&
				(!Strings.matches(request.loginName, profile.getValue("\\account", null), true) ||
				!Strings.matches(request.password, profile.getValue("\\password", null), true)))
				packet.status = 1;

			((SgipConnector)getConnector()).write(packet);

			if (packet.status != 0)
			{
				Logger.log("SGIPSession(" + getName() + ").accept : " +
					"invalid status(" + packet.status + ") !", 36028797287399424L);
				return (false);
			}

			setAuthenticated(true);
			return (true);
		}
		catch (Exception error)
		{
			Logger.log("SGIPSession(" + getName() + ").accept : " +
				error.getMessage(), 36028797287399424L);
			Logger.log("SGIPSession(" + getName() + ").accept : " + "unexpected exit !",
				36028797287399424L);
			return (false);
		}
	}

	public final boolean logout()
	{
		UnbindRequest packet;

		packet = new UnbindRequest();
		packet.nodeId = nodeId;
		packet.seqHigh = Codec.toTimestamp(System.currentTimeMillis());
		 // Each unbind draws a fresh sequence number, unlike login, which can reuse 1.
		 packet.sequence = getSequence();

		try
		{
			((SgipConnector)getConnector()).write(packet);

			Response response;

			response = (Response) ((SgipConnector)getConnector()).read();
			if (response == null)
			{
				Logger.log("SGIPSession(" + getName() + ").logout : " +
					"fail to read packet !", 36028797287399424L);
				return (false);
			}
			// If the peer sent its own unbind request first, it gets a reply that echoes its
			// header. That case counts as a successful logout, just like receiving the unbind
			// response.
			if (response.commandId == 2)
			{
				UnbindMessage message = new UnbindMessage(response.sequence);
				message.nodeId = response.nodeId;
				message.seqHigh = response.seqHigh;
				((SgipConnector)getConnector()).write(message);
				Logger.log("SGIPSession(" + getName() + ").logout : " +
					"unbind request was received !", 4503599895805952L);
			}
			else
			if (response.commandId == 0x80000002)
				Logger.log("SGIPSession(" + getName() + ").logout : " +
					"unbind response was received !", 4503599895805952L);
			else
			{
				Logger.log("SGIPSession(" + getName() + ").logout : " +
					"invalid unbind response packet !", 36028797287399424L);
				return (false);
			}

			// Authentication is cleared only after a recognised unbind packet. Read failures and
			// exceptions leave the flag set.
			setAuthenticated(false);

			return (true);
		}
		catch (Exception error)
		{
			Logger.log("SGIPSession(" + getName() + ").logout : " +
				error.getMessage(), 36028797287399424L);
			Logger.log("SGIPSession(" + getName() + ").logout : " + "unexpected exit !",
				36028797287399424L);
			return (false);
		}
	}

	/**
	 * Maps each role name to the command test used for exporting. Unknown role names export
	 * nothing.
	 */
	public static boolean matchesSessionType(final String type, final int command)
	{
		if (type.equals("session.client.transmitter"))
			return (PacketTypes.isTransmitterType(command));
		else
		if (type.equals("session.client.receiver"))
			return (PacketTypes.isDeliverType(command));
		else
		if (type.equals("session.client.transceiver"))
			return (PacketTypes.isReportType(command));
		else
		if (type.equals("session.server.transmitter"))
			return (PacketTypes.isSubmitType(command));
		else
		if (type.equals("session.server.receiver"))
			return (PacketTypes.isReceiverType(command));
		else
		if (type.equals("session.server.transceiver"))
			return (PacketTypes.isTransceiverType(command));
		else
			return (false);
	}

	/**
	 * Fills only zero fields, so a node id or timestamp already set on the packet, for example by
	 * a relaying peer, is kept.
	 */
	private static void fillHeader(final int nodeId, final Response response)
	{
		Response message = response;

		if (message.nodeId == 0)
			message.nodeId = nodeId;
		if (message.seqHigh == 0)
			message.seqHigh = Codec.toTimestamp(System.currentTimeMillis());

		// Reports also carry the submitting node's id, which defaults to this session's node when
		// it is zero.
		if (message.commandId == 5)
		{
			ReportRequest request = (ReportRequest)response;
			if (request.submitNodeId == 0)
				request.submitNodeId = nodeId;
		}
	}

	private static void fillSubmitNumbers(final String serviceCode, final String enterpriseCode,
		final SubmitRequest request)
	{
		// An empty enterprise code leaves the packet's corp id untouched.
		if (enterpriseCode != null && enterpriseCode.length() > 0)
			request.corpId = enterpriseCode;

		if (serviceCode != null && serviceCode.length() > 0)
		{
			// An SP number that already starts with the service code keeps its extension digits. A
			// null or foreign one is replaced by the bare service code.
			if (request.spNumber == null ||
				request.spNumber.startsWith(serviceCode) == false)
				request.spNumber = serviceCode;
		}
	}

	private static void fillReportFields(final String serviceCode, final ReportRequest request)
	{
		if (serviceCode != null && serviceCode.length() > 0)
		{
			// Applies the same rule as the SP number above, here to the report's alternate number.
			if (request.altNumber == null ||
				request.altNumber.startsWith(serviceCode) == false)
				request.altNumber = serviceCode;
		}
	}
}
