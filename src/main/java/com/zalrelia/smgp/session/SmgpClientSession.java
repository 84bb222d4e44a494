/*
 * Runs one SMGP session over an SmgpConnection. As a client, login sends a login packet and checks
 * the reply. As a server, accept reads a login packet, takes the session type from its mode and
 * answers with a status. loadUserProfiles has to run before either of them and before any submit
 * or deliver is encoded. The is* predicates classify packets by command id and, for import and
 * export, by session type. preprocess and postprocess rewrite submit and deliver addresses and
 * text format in place around the base session's handling. logout exchanges exit packets, and
 * enquire queues an active test.
 */
package com.zalrelia.smgp.session;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.smgp.SmgpAuthenticator;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;
import com.zalrelia.smgp.SmgpConnection;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.smgp.PacketTypes;
import com.zalrelia.smgp.Deliver;
import com.zalrelia.smgp.SMGPExit;
import com.zalrelia.smgp.ExitResponse;
import com.zalrelia.smgp.SMGPLogin;
import com.zalrelia.smgp.LoginResponse;
import com.zalrelia.smgp.SmgpPacket;
import com.zalrelia.smgp.ErrorCodes;
import com.zalrelia.smgp.SMGPSubmit;
import com.zalrelia.smgp.ActiveTest;
import com.zalrelia.util.address.AddressCodec;

public class SmgpClientSession extends PacketSession {
	/**
	 * Set only by loadUserProfiles. login and accept use it both for the account value and to
	 * compute authenticators.
	 */
	protected SmgpAuthenticator authenticator;
	/**
	 * May stay null. It is stripped from submit destination ids and from deliver source ids.
	 */
	private String prefix;
	/**
	 * When non-empty, it replaces a submit's source id or a deliver's destination id unless that
	 * id already starts with it.
	 */
	private String serviceCode;
	/**
	 * Must be non-empty for loadUserProfiles to succeed.
	 */
	private String enterpriseCode;

	public SmgpClientSession(String name, String type, SmgpConnection connector) {
		super(name, type, connector);
	}

	/**
	 * Drops the values cached by loadUserProfiles once the base cleanup has run.
	 */
	public void finalize() {
		super.finalize();
		this.authenticator = null;
		this.prefix = null;
		this.serviceCode = null;
		this.enterpriseCode = null;
	}

	/**
	 * Besides checking readiness, this caches the authenticator and profile values that login,
	 * accept and the submit/deliver encoders read later, so it must succeed before those run.
	 */
	public final boolean loadUserProfiles() {
		// A result that is not an SmgpAuthenticator throws ClassCastException here. Only a null
		// result is logged and reported as false.
		this.authenticator = ((SmgpAuthenticator) getAuthenticator());
		if (this.authenticator == null) {
			Logger.log(new StringBuffer().append("SMGPSession(").append(getName()).append(").loadUserProfiles : ").append("fail to get authenticate !").toString(), 36028797287399424L);
			return false;
		}
		this.enterpriseCode = this.authenticator.getValue("\\enterprise_code", null);
		// An empty enterprise code counts as missing. Prefix and service code may be absent and
		// then stay null.
		if ((this.enterpriseCode == null) || (this.enterpriseCode.length() <= 0)) {
			Logger.log(new StringBuffer().append("SMGPSession(").append(getName()).append(").loadUserProfiles : ").append("invalid enterprise code !").toString(), 36028797287399424L);
			return false;
		}
		this.prefix = this.authenticator.getValue("\\prefix", null);
		this.serviceCode = this.authenticator.getValue("\\service_code", null);
		return true;
	}

	/**
	 * Sendable and receivable depend only on the command id, not on the session type.
	 */
	public final boolean isSendable(Packet packet) {
		int type = packet.commandId;
		return PacketTypes.isSendableType(type);
	}

	public final boolean isReceivable(Packet packet) {
		int type = packet.commandId;
		return PacketTypes.isReceivableType(type);
	}

	/**
	 * Handled ids are submit (2), deliver (3), command 5 and the three negative ids listed. Exit
	 * traffic is only supported and command 4 traffic only acceptable, so none of those ids appear
	 * here.
	 */
	public final boolean isHandled(Packet packet) {
		int type = packet.commandId;
		switch (type) {
		case -2147483645:
		case -2147483643:
		case -2147483646:
		case 2:
		case 3:
		case 5:
			return true;
		}
		return false;
	}

	/**
	 * These are the exit request (6) and the exit response id, the same pair that logout
	 * exchanges.
	 */
	public final boolean isSupported(Packet packet) {
		int type = packet.commandId;
		return (type == 6) || (type == -2147483642);
	}

	public final boolean isAcceptable(Packet packet) {
		int type = packet.commandId;
		return (type == 4) || (type == -2147483644);
	}

	/**
	 * Client types map to upstream sets and server types to downstream sets, the reverse of
	 * isImportable. For example, session.client.transmitter exports transmitter-upstream ids and
	 * imports transmitter-downstream ones.
	 */
	public final boolean isExportable(Packet packet) {
		int type = packet.commandId;
		String sessionType = getType();
		return isSessionTypeAllowed(sessionType, type);
	}

	public final boolean isImportable(Packet packet) {
		String sessionType = getType();
		int type = packet.commandId;
		if (sessionType.equals("session.client.transmitter")) {
			return PacketTypes.isTransmitterDownstream(type);
		}
		if (sessionType.equals("session.client.receiver")) {
			return PacketTypes.isReceiverDownstream(type);
		}
		if (sessionType.equals("session.client.transceiver")) {
			return PacketTypes.isTransceiverDownstream(type);
		}
		if (sessionType.equals("session.server.transmitter")) {
			return PacketTypes.isTransmitterUpstream(type);
		}
		if (sessionType.equals("session.server.receiver")) {
			return PacketTypes.isReceiverUpstream(type);
		}
		if (sessionType.equals("session.server.transceiver")) {
			return PacketTypes.isTransceiverUpstream(type);
		}
		// Any session type outside the six listed imports nothing.
		return false;
	}

	/**
	 * The packet is encoded in place even if the base preprocess then returns false.
	 */
	protected boolean preprocess(Packet paramPacket) {
		switch (paramPacket.commandId) {
		case 2:
			encodeSubmitMessage(this.prefix, this.serviceCode,
					this.enterpriseCode, (SMGPSubmit) paramPacket);
			break;
		case 3:
			encodeDeliverMessage(this.prefix, this.serviceCode,
					this.enterpriseCode, (Deliver) paramPacket);
		}

		return super.preprocess(paramPacket);
	}

	/**
	 * Runs the same encoders as preprocess before the base step. After one pass, format 15 content
	 * is not converted again.
	 */
	protected boolean postprocess(Packet packet) {
		switch (packet.commandId) {
		case 2:
			encodeSubmitMessage(prefix, serviceCode, enterpriseCode,
					(SMGPSubmit) packet);
			break;
		case 3:
			encodeDeliverMessage(prefix, serviceCode, enterpriseCode,
					(Deliver) packet);
		}
		return super.postprocess(packet);
	}

	/**
	 * Relies on loadUserProfiles having set the authenticator; if it has not, the property lookup below
	 * throws outside the try.
	 */
	public boolean login() {
		Codec codec = new Codec();
		SMGPLogin request = new SMGPLogin();
		// accept assigns a nonzero status to any version other than 19 that passes its account and
		// authenticator checks.
		request.version = 19;
		// The same codec later feeds computeAuthenticator. accept rebuilds its codec from this
		// timestamp, so both ends compute the authenticator from the same input.
		request.timestamp = Codec.decodeInt(codec.toBytes());
		request.clientId = this.authenticator.getValue("\\account", null);
		request.authenticatorClient = this.authenticator
				.computeAuthenticator(codec);
		String sessionType = getType();
		// The mode comes from the type suffix: transmitter gives 0, receiver 1 and transceiver 2.
		// accept maps these back to server types, so session.client.receiver sends mode 1 and its
		// peer becomes session.server.receiver.
		if (sessionType.endsWith("transmitter")) {
			request.loginMode = 0;
		} else {
			sessionType = getType();
			if (sessionType.endsWith("receiver") && !sessionType.endsWith("transceiver")) {
				request.loginMode = 1;
			} else {
				sessionType = getType();
				if (sessionType.endsWith("transceiver")) {
					request.loginMode = 2;
				} else {
					Logger.log(new StringBuffer().append("SMGPSession(")
							.append(getName()).append(").login : ")
							.append("invalid type of session !").toString(),
							36028797287399424L);
					return false;
				}
			}
		}
		// In build-when-data-available mode the sequence is fixed at 1, the value accept expects.
		// Otherwise it comes from the session counter.
		request.sequence = (isBuildWhenDataAvailable() ? 1 : getSequence());
		if (!request.isValid()) {
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").login : ")
					.append("invalid SMGP login !").toString(), 36028797287399424L);
			return false;
		}
		try {
			((SmgpConnection) getConnector()).write(request);
			// Exactly one packet is read, and it must be the login response. Any other command id
			// fails the login.
			SmgpPacket response = (SmgpPacket) ((SmgpConnection) getConnector())
					.read();
			if (response == null) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").login : ")
						.append("fail to read packet !").toString(), 36028797287399424L);
				return false;
			}
			if (response.commandId != -2147483647) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").login : ")
						.append("invalid login response packet !").toString(),
						36028797287399424L);
				return false;
			}
			// A mismatched sequence is only logged, and the counter resyncs to one past the reply.
			// For example, a reply numbered 9 makes the next sequence 10, and the status check
			// still runs.
			if (response.sequence != request.sequence) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").login : ")
						.append("sequence is not according to previous !")
						.toString(), 36028797287399424L);
				setSequence(response.sequence + 1);
			}
			LoginResponse loginResponse = (LoginResponse) response;
			if (loginResponse.status != 0) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").login : ")
						.append(ErrorCodes.describe(loginResponse.status))
						.append(" !").toString(), 36028797287399424L);
				return false;
			}
			// The session is marked authenticated only when the status is zero.
			setAuthenticated(true);
			return true;
		} catch (Exception e) {
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").login : ")
					.append(e.getMessage()).toString(), 36028797287399424L);
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").login : ")
					.append("unexpected exit !").toString(), 36028797287399424L);
		}
		return false;
	}

	/**
	 * Needs loadUserProfiles to have run, since the authenticator is used below. The first packet
	 * must be a login (command 1). Its mode selects the server session type, a response is always
	 * written once the mode is valid, and the session is authenticated only on status 0.
	 */
	public boolean accept() {
		try {
			SmgpPacket packet = (SmgpPacket) ((SmgpConnection) getConnector())
					.read();
			if (packet == null) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").accept : ")
						.append("fail to read packet !").toString(), 36028797287399424L);
				return false;
			}
			if (packet.commandId != 1) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").accept : ")
						.append("invalid connect packet !").toString(), 36028797287399424L);
				return false;
			}
			// A first sequence other than 1 is tolerated. It is logged, and the counter continues
			// after it, so a login numbered 7 makes the next sequence 8.
			if (packet.sequence != 1) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").accept : ")
						.append("sequence starts at 0x")
						.append(Hex.toHex(packet.sequence)).toString(), 9007199523176448L);
				// The response reuses the request's sequence, so the client's sequence check in
				// login passes.
				setSequence(packet.sequence + 1);
			}
			SMGPLogin request = (SMGPLogin) packet;
			switch (request.loginMode) {
			case 0:
				setType("session.server.transmitter");
				break;
			case 1:
				setType("session.server.receiver");
				break;
			case 2:
				setType("session.server.transceiver");
				break;
			default:
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").accept : ")
						.append("invalid login_mode(").append(request.loginMode)
						.append(") !").toString(), 36028797287399424L);
				return false;
			}
			// The server authenticator is computed and written before any status is set. The
			// client therefore receives it even when the login is rejected.
			Codec codec = new Codec();
			codec.encodeInt(request.timestamp);
			LoginResponse loginResponse = new LoginResponse(
					packet.sequence);
			// The checks run in order and the first failure sets the status: account mismatch
			// gives 49, authenticator mismatch 21 and wrong version 22. After those, a
			// ManagerGateway owner sets 2 when hasSessionWithinLimit is true and 0 otherwise. Any
			// other owner leaves the status at 0.
			loginResponse.status = 0;
			loginResponse.authenticatorServer = this.authenticator
					.computeAuthenticator(codec);
			if (!Strings
					.matches(request.clientId, this.authenticator
							.getValue("\\account", null), false))
				loginResponse.status = 49;
			else if (!Strings.matches(request.authenticatorClient,
					loginResponse.authenticatorServer, false))
				loginResponse.status = 21;
			else if (request.version != 19)
				loginResponse.status = 22;
			else if (getOwner() instanceof ManagerGateway)
				loginResponse.status = (((ManagerGateway) getOwner()).hasSessionWithinLimit(
						getSlot(), getType()) ? 2 : 0);
			((SmgpConnection) getConnector()).write(loginResponse);
			// The response is already sent, so a rejected client still learns its status before
			// this returns false.
			if (loginResponse.status != 0) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").accept : ")
						.append("invalid status(").append(loginResponse.status)
						.append(") !").toString(), 36028797287399424L);
				return false;
			}
			setAuthenticated(true);
			return true;
		} catch (Exception e) {
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").accept : ")
					.append(e.getMessage()).toString(), 36028797287399424L);
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").accept : ")
					.append("unexpected exit !").toString(), 36028797287399424L);
		}
		return false;
	}

	/**
	 * Reads a single reply. An incoming exit request (6) is answered with an ExitResponse that
	 * carries the request's sequence. The expected exit response is only logged. Either case
	 * clears authentication, and any other reply fails.
	 */
	public final boolean logout() {
		SmgpPacket request = new SMGPExit();
		request.sequence = getSequence();
		try {
			((SmgpConnection) getConnector()).write(request);
			SmgpPacket response = (SmgpPacket) ((SmgpConnection) getConnector())
					.read();
			if (response == null) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").logout : ")
						.append("fail to read packet !").toString(), 36028797287399424L);
				return false;
			}
			if (response.commandId == 6) {
				response = new ExitResponse(response.sequence);
				((SmgpConnection) getConnector()).write(response);
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").logout : ")
						.append("exit request was received !").toString(),
						4503599895805952L);
			} else if (response.commandId == -2147483642) {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").logout : ")
						.append("exit response was received !").toString(),
						4503599895805952L);
			} else {
				Logger.log(new StringBuffer().append("SMGPSession(")
						.append(getName()).append(").logout : ")
						.append("invalid exit response packet !").toString(),
						36028797287399424L);
				return false;
			}
			setAuthenticated(false);
			return true;
		} catch (Exception e) {
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").logout : ")
					.append(e.getMessage()).toString(), 36028797287399424L);
			Logger.log(new StringBuffer().append("SMGPSession(")
					.append(getName()).append(").logout : ")
					.append("unexpected exit !").toString(), 36028797287399424L);
		}
		return false;
	}

	/**
	 * Queues an active test through submit, addressed with this session's id and type. The result
	 * is whatever the base enquire reports.
	 */
	public final boolean enquire() {
		ActiveTest sessionReq = new ActiveTest();
		sessionReq.timeout = -1L;
		Address address = new Address();
		address.setId(-1L);
		address.setSessionId(-1L);
		address.setSessionId(getId());
		address.setName(getType());
		address.setFlags(0);
		sessionReq.setAddress(address);
		submit(sessionReq);

		return super.enquire();
	}

	/**
	 * Any session type outside the six listed allows nothing, and a null session type throws
	 * NullPointerException from equals.
	 */
	public static boolean isSessionTypeAllowed(String sessionType, int packetType) {
		if (sessionType.equals("session.client.transmitter")) {
			return PacketTypes.isTransmitterUpstream(packetType);
		}
		if (sessionType.equals("session.client.receiver")) {
			return PacketTypes.isReceiverUpstream(packetType);
		}
		if (sessionType.equals("session.client.transceiver")) {
			return PacketTypes.isTransceiverUpstream(packetType);
		}
		if (sessionType.equals("session.server.transmitter")) {
			return PacketTypes.isTransmitterDownstream(packetType);
		}
		if (sessionType.equals("session.server.receiver")) {
			return PacketTypes.isReceiverDownstream(packetType);
		}
		if (sessionType.equals("session.server.transceiver")) {
			return PacketTypes.isTransceiverDownstream(packetType);
		}
		return false;
	}

	/**
	 * The source id becomes the service code unless it already starts with it. For example, with
	 * service code 5555, source 12345 becomes 5555 while 55551 stays as is. The configured prefix
	 * then comes off the destination ids.
	 */
	private static void encodeSubmitMessage(String prefix, String serviceCode,
			String enterpriseCode, SMGPSubmit submit) {
		if ((serviceCode != null)
				&& (serviceCode.length() > 0)
				&& ((submit.srcTermId == null) || (!submit.srcTermId
						.startsWith(serviceCode)))) {
			submit.srcTermId = serviceCode;
		}
		submit.destTermIds = AddressCodec.removePrefix(prefix, submit.destTermIds);

		// Format 8 is rewritten to 15, and non-empty content is converted by
		// Unicoder.decodeUnicode with gb2312. msgLength then becomes the new byte length, or 0 if
		// the conversion returns null. Empty or null content still gets format 15 but keeps its
		// old length.
		if (submit.msgFmt == 8) {
			submit.msgFmt = 15;
			if ((submit.msgContent != null) && (submit.msgContent.length > 0)) {
				submit.msgContent = Unicoder.decodeUnicode(submit.msgContent,
						"gb2312");
				submit.msgLength = (submit.msgContent != null ? submit.msgContent.length
						: 0);
			}
		}
	}

	private static void encodeDeliverMessage(String prefix, String serviceCode,
			String enterpriseCode, Deliver deliver) {
		if ((serviceCode != null)
				&& (serviceCode.length() > 0)
				&& ((deliver.destTermId == null) || (!deliver.destTermId
						.startsWith(serviceCode)))) {
			deliver.destTermId = serviceCode;
		}
		// The service code is the destination (the SP's number); the prefix comes off the source.
		deliver.srcTermId = AddressCodec.removePrefix(prefix, deliver.srcTermId);

		// Uses the same format conversion as submits. Because the format becomes 15, a second pass
		// through postprocess leaves the content unchanged.
		if (deliver.msgFmt == 8) {
			deliver.msgFmt = 15;
			if ((deliver.msgContent != null) && (deliver.msgContent.length > 0)) {
				deliver.msgContent = Unicoder.decodeUnicode(
						deliver.msgContent, "gb2312");
				deliver.msgLength = (deliver.msgContent != null ? deliver.msgContent.length
						: 0);
			}
		}
	}
}
