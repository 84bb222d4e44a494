/*
 * Carries the SMGP 3.0 login handshake for both ends of a link, always with version byte 0x30.
 * login is the client side: it builds a login packet from the account, a timestamp taken from a
 * fresh Codec key and an authenticator computed over that codec. It picks the login mode from the
 * session type, sends the packet and checks the single reply. accept is the server side: it reads
 * a login packet, sets the session type from its login mode, recomputes the authenticator from the
 * received timestamp and answers with a status. Both methods mark the session authenticated only
 * on status 0, and both return false on any failure or exception.
 */
package com.zalrelia.smgp.session;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.smgp.SmgpConnection;
import com.zalrelia.smgp.SMGPLogin;
import com.zalrelia.smgp.LoginResponse;
import com.zalrelia.smgp.SmgpPacket;
import com.zalrelia.smgp.ErrorCodes;

/**
 * SMGP协议版本3.0的会话类。
 */
public final class Smgp3Session extends PrefixedSmgpClientSession {
	/**
	 * 构造函数。
	 */
	public Smgp3Session(final String name, final String serverSettingFile) {
		// The connection is built for version 0x30, which matches the version written in login and
		// checked in accept.
		super(name, serverSettingFile, new SmgpConnection(0x30));
	}
	
	public final boolean login() {
		Codec codec = new Codec();
		SMGPLogin message = new SMGPLogin();
		message.version = 0x30;
		message.timestamp = Codec.encode(codec.getKey());
		message.clientId = this.authenticator.getValue("\\account", null);
		message.authenticatorClient = this.authenticator.computeAuthenticator(codec);
		// The suffix tests run in this order so that a type ending in "transceiver", which also
		// ends in "receiver", is not taken for a receiver. Such a type skips the first two
		// branches and gets mode 2.
		String type = getType();
		if (type.endsWith("transmitter"))
			message.loginMode = 0; // transmitter
		else if ((type = getType()).endsWith("receiver") && !type.endsWith("transceiver"))
			message.loginMode = 1; // receiver
		else if ((type = getType()).endsWith("transceiver"))
			message.loginMode = 2; // transceiver
		else {
			Logger.log("SMGP3Session(" + getName() + ").login : invalid type of session !", 36028797287399424L);
			return false;
		}
		// Uses sequence 1 when isBuildWhenDataAvailable is true, and otherwise the session's
		// current sequence.
		message.sequence = (isBuildWhenDataAvailable() ? 1 : getSequence());
		// An incomplete packet is refused locally, before anything goes on the wire.
		if (!message.isValid()) {
			Logger.log("SMGP3Session(" + getName() + ").login : invalid SMGP login !", 36028797287399424L);
			return false;
		}
		try {
			((SmgpConnection)getConnector()).write(message);
			// One reply is read right after the write. It must carry command id 0x80000001 to
			// count as the login reply.
			SmgpPacket response = (SmgpPacket)((SmgpConnection)getConnector()).read();
			if (response == null) {
				Logger.log("SMGP3Session(" + getName() + ").login : fail to read packet !", 36028797287399424L);
				return false;
			}
			else if (response.commandId != 0x80000001) {
				// 错误的SMGP应答消息类型。
				Logger.log("SMGP3Session(" + getName() + ").login : invalid login response packet !", 36028797287399424L);
				return false;
			}
			else if (response.sequence != message.sequence) {
				// 错误的消息序列号。
				Logger.log("SMGP3Session(" + getName() + ").login : sequence is not according to previous !", 36028797287399424L);
				// 以应答的消息序列号为标准重新设定会话序列。
				setSequence(response.sequence + 1);
			}
			// A sequence mismatch above only resynchronises the session counter and does not fail
			// the login. For example, a reply with sequence 7 sets the next sequence to 8, and the
			// reply's status still decides the result.
			LoginResponse login_response = (LoginResponse)response;
			// Any nonzero status is described through ErrorCodes for the log and fails the login.
			if (login_response.status != 0) {
				// 登录失败。
				Logger.log("SMGP3Session(" + getName() + ").login : " + ErrorCodes.describe(login_response.status) + " !", 36028797287399424L);
				return false;
			}
			setAuthenticated(true);
			return true;
		}
		catch (Exception ex) {
			Logger.log("SMGP3Session(" + getName() + ").login : " + ex.getMessage(), 36028797287399424L);
			Logger.log("SMGP3Session(" + getName() + ").login : unexpected exit !", 36028797287399424L);
		}
		return false;
	}
	
	public final boolean accept() {
		try {
			// The first packet read must be a login with command id 1; anything else ends the
			// handshake.
			SmgpPacket message = (SmgpPacket)((SmgpConnection)getConnector()).read();
			LoginResponse response;
			if (message == null) {
				Logger.log("SMGP3Session(" + getName() + ").accept : fail to read packet !", 36028797287399424L);
				return false;
			}
			// 如果收到的会话登录请求中所带消息序列号不是1，则记录该不一致。
			if (message.commandId != 1) {
				Logger.log("SMGP3Session(" + getName() + ").accept : invalid connect packet !", 36028797287399424L);
				return false;
			}
			else if (message.sequence != 1) {
				// A login whose sequence is not 1 is still accepted; the session counter follows
				// the peer's numbering instead.
				Logger.log("SMGP3Session(" + getName() + ").accept : sequence starts at 0x" + Hex.format(message.sequence), 9007199523176448L);
				// 以请求的消息序列号为标准重新设定会话序列。
				setSequence(message.sequence + 1); 
			}
			SMGPLogin connect = (SMGPLogin)message;
			// The login mode fixes this session's server type, which the flow-control check below
			// passes to the gateway.
			switch (connect.loginMode) { // login_mode
				case 0: // transmitter
					setType("session.server.transmitter");
					break;
				case 1: // receiver:
					setType("session.server.receiver");
					break;
				case 2: // transceiver:
					setType("session.server.transceiver");
					break;
				default: // invalid
					Logger.log("SMGP3Session(" + getName() + ").accept : invalid login_mode(" + connect.loginMode + ") !", 36028797287399424L);
					return false;
			}
			// The codec is seeded from the client's timestamp so that computeAuthenticator
			// reproduces what the client computed from that same timestamp.
			Codec codec = new Codec();
			codec.decode(connect.timestamp);
			// The reply reuses the request's sequence, so the client can match it to its login.
			response = new LoginResponse(message.sequence);
			response.version = (byte)0x30; // version-3.0
			response.status = 0;
			response.authenticatorServer = this.authenticator.computeAuthenticator(codec);
			// The checks run in order and the first failure sets the status: a wrong account gives
			// 49, a wrong authenticator 21 and a wrong version 22. When all pass and the owner is
			// a ManagerGateway, the status is 2 if hasSessionWithinLimit returns true and 0
			// otherwise.
			if (!Strings.matches(connect.clientId, this.authenticator.getValue("\\account", null), false))
				response.status = 49; //invalid_client_id.
			else if (!Strings.matches(connect.authenticatorClient, response.authenticatorServer, false))
				response.status = 21; //invalid_authenticator
			else if (connect.version != 0x30)
				response.status = 22; //invalid_version
			else if (getOwner() instanceof ManagerGateway)
				response.status = (((ManagerGateway)getOwner()).hasSessionWithinLimit(getSlot(), getType()) ? 2 : 0); //system leveled flow control.
			((SmgpConnection)getConnector()).write(response);
			// The reply is written even on failure, so the client learns the status before this
			// side gives up.
			if (response.status != 0) {
				Logger.log("SMGP3Session(" + getName() + ").accept : invalid status(" + response.status + ") !", 36028797287399424L);
				return false;
			}
			setAuthenticated(true);
			return true;
		}
		catch (Exception ex) {
			Logger.log("SMGP3Session(" + getName() + ").accept : " + ex.getMessage(), 36028797287399424L);
			Logger.log("SMGP3Session(" + getName() + ").accept : unexpected exit !", 36028797287399424L);
		}
		return false;
	}
}
