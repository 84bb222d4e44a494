/*
 * Concrete session that ties a JsmilConnection to packet traffic and adjusts packet fields with
 * three per-user values in both directions. loadUserProfiles reads enterprise code, prefix and
 * service code from the authenticator into fields that preprocess and postprocess share. Those two
 * methods pass the fields to SsmpSession's encode and decode helpers for four command ids. login
 * chooses the command the connection accepts from the session type before it defers to the
 * inherited login, and the is* predicates classify packets by commandId.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.ssmp.session.SsmpSession;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.db.statement.jsm.AbstractFileStore;
import com.zalrelia.db.statement.jsm.JsmilConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.DeliverMultipartPacket;
import com.zalrelia.packet.ssmp.DeliverPacket;
import com.zalrelia.packet.ssmp.PacketTypes;
import com.zalrelia.packet.ssmp.SubmitMultipartPacket;
import com.zalrelia.packet.ssmp.SubmitPacket;

public class SmilSession extends TableSession2 {
	private String serviceCode, enterpriseCode, prefix;

	/**
	 * Construction
	 */
	public SmilSession(String name, String type) {
		// Without an explicit connection, each session built this way gets its own new
		// JsmilConnection wrapped in an adapter.
		super(name, type, new ConnectionAdapter(new JsmilConnection()));
	}

	public SmilSession(String name, String type, JsmilConnection connection) {
		super(name, type, new ConnectionAdapter(connection));
	}

	/**
	 * Destruction
	 */
	public void finalize() {
		super.finalize();

		serviceCode = enterpriseCode = prefix = null;
	}

	/**
	 * Load secondary profiles
	 */
	public final boolean loadUserProfiles() {
		/**
		 * Extract user's profiles
		 */
		Authenticator userInfo = (ProfileImpl)getAuthenticator();
		if (userInfo == null) {
			Logger.log("JSMILSession(" + getName() + ").loadUserProfiles : " +
					   "fail to get authenticate !",
					   36028797287399424L);
			return false;
		}

		// A missing key leaves its field null. Until this method has run, all three fields are
		// null, and those nulls are what preprocess and postprocess hand to SsmpSession.
		enterpriseCode = userInfo.getValue("\\enterprise_code", null);
		prefix = userInfo.getValue("\\prefix", null);
		serviceCode = userInfo.getValue("\\service_code", null);

		return true;
	}

	/**
	 * Setup incoming command acceptable to this session and login
	 */
	public final boolean login() {
		/**
		 * Check connection
		 */
		AbstractFileStore connection =
			(AbstractFileStore)getConnection();
		if (connection == null) {
			Logger.log("JSMILSession(" + getName() + ").login : " +
					   "connection is null !",
					   36028797287399424L);
			return false;
		}

		/**
		 * Setup incoming command acceptable to this session
		 */
		String type = getType();
		// Each of the four supported type strings maps to one command value for the connection;
		// any other type logs and fails without reaching the inherited login.
		if (type.equals("session.client.transmitter")) {
			connection.setCommand(-2147483642);
		}
		else if (type.equals("session.client.receiver")) {
			connection.setCommand(7);
		}
		else if (type.equals("session.server.transmitter")) {
			connection.setCommand(6);
		}
		else if (type.equals("session.server.receiver")) {
			connection.setCommand(-2147483641);
		}
		else {
			Logger.log("JSMILSession(" + getName() + ").login : " +
					   "type(" + type + ") is not supported !",
					   36028797287399424L);
			return false;
		}

		return super.login();
	}

	/**
	 * Sending, receiving and handling are decided by PacketTypes from the command id alone.
	 */
	public final boolean isSendable(Packet message) {
		return PacketTypes.isSendable(message.commandId);
	}

	public final boolean isReceivable(Packet message) {
		return PacketTypes.isReceivable(message.commandId);
	}

	public final boolean isHandled(Packet message) {
		return PacketTypes.isHandled(message.commandId);
	}

	public final boolean isSupported(Packet message) {
		return ((message.commandId == 2 ||
				 message.commandId == -2147483646)
					? true
					: false);
	}

	public final boolean isAcceptable(Packet message) {
		return ((message.commandId == 5 ||
				 message.commandId == -2147483643)
					? true
					: false);
	}

	/**
	 * Unlike the id-only checks above, export and import pass this session's type string to
	 * SsmpSession along with the command id.
	 */
	public final boolean isExportable(Packet message) {
		return SsmpSession.matchesClientType(getType(), message.commandId);
	}

	public final boolean isImportable(Packet message) {
		return SsmpSession.matchesServerType(getType(), message.commandId);
	}

	protected final boolean preprocess(Packet message) {
		// Each cast assumes the packet class matches its commandId; for example, a packet with id
		// 3 that is not a SubmitPacket throws ClassCastException. Ids other than 3, 4, 6 and 7 are
		// left untouched by this switch.
		switch (message.commandId) {
			case 3:
				SsmpSession.encodeFields(prefix,
								 serviceCode, enterpriseCode,
								 (SubmitPacket)message);
				break;

			case 4:
				SsmpSession.encodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (DeliverPacket)message);
				break;

			case 6:
				SsmpSession.encodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (SubmitMultipartPacket)message);
				break;

			case 7:
				SsmpSession.encodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (DeliverMultipartPacket)message);
				break;
		}

		// Fields are encoded before the inherited preprocess runs, so it receives the adjusted
		// packet.
		return super.preprocess(message);
	}

	protected final boolean postprocess(Packet message) {
		// Mirrors preprocess with decodeFields for the same four ids, the same casts and the same
		// three fields.
		switch (message.commandId) {
			case 3:
				SsmpSession.decodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (SubmitPacket)message);
				break;

			case 4:
				SsmpSession.decodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (DeliverPacket)message);
				break;

			case 6:
				SsmpSession.decodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (SubmitMultipartPacket)message);
				break;

			case 7:
				SsmpSession.decodeFields(prefix,
								 serviceCode,
								 enterpriseCode,
								 (DeliverMultipartPacket)message);
				break;
		}

		return super.postprocess(message);
	}
}
