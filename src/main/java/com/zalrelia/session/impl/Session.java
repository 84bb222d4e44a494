/*
 * Implements the CMPP packet session that the other session classes build on. It sorts command ids
 * for the packet pipeline, rewrites message fields as packets pass through, and runs the connect,
 * terminate and active-test exchanges. loadUserProfiles must run first, because it fills profile
 * and the prefix, service-code and enterprise-code fields that login, accept, preprocess and
 * postprocess read. preprocess and postprocess mirror each other: they decode or encode terminal
 * ids with the prefix and switch content between UCS2 and GB2312. The connect and terminate
 * exchanges are skipped when the underlying connection is not a StreamConnection.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.core.auth.CmppAuthenticator;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.PacketSession;
import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.cmpp.CMPPActiveTest;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppDeliver;
import com.zalrelia.cmpp.CmppMessage;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppSequence;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;
import com.zalrelia.cmpp.Terminate;
import com.zalrelia.cmpp.TerminateResponse;
import com.zalrelia.util.address.AddressCodec;

/**
 * profile is null until loadUserProfiles succeeds, and login and accept dereference it. The three
 * codes it fills may be null or empty, and the merge helpers then leave the matching address field
 * alone.
 */
public class Session extends PacketSession {
	/** profile */
	protected CmppAuthenticator profile;
	/** prefix */
	private String prefix;
	/** service-code */
	private String serviceCode;
	/** enterprise-code */
	private String enterpriseCode;

	/**
	 * constructor
	 * 
	 * @param name
	 * @param type
	 */
	public Session(String name, String type) {
		// Each session built this way gets its own new CmppConnection.
		this(name, type, new CmppConnection());
	}

	/**
	 * constructor
	 * 
	 * @param name
	 * @param type
	 * @param conn
	 */
	public Session(String name, String type, CmppConnection conn) {
		super(name, type, conn);
	}

	/**
	 * destructor
	 */
	public void finalize() {
		// The superclass cleanup runs before the profile and codes are cleared.
		super.finalize();
		profile = null;
		prefix = null;
		serviceCode = null;
		enterpriseCode = null;
	}

	/**
	 * load user profiles
	 * 
	 * @return boolean
	 */
	public final boolean loadUserProfiles() {
		/* get authenticator */
		profile = (CmppAuthenticator) getAuthenticator();
		// On failure, prefix and the two codes keep whatever values they held before.
		if (profile == null) {
			Logger.log("CMPPSession(" + getName() + ").loadUserProfiles : "
					+ "fail to get authenticate !", 36028797287399424L);
			return false;
		}

		/* get external field infomation */
		prefix = profile.getValue("\\prefix", null);
		serviceCode = profile.getValue("\\service_code", null);
		enterpriseCode = profile.getValue("\\enterprise_code", null);
		return true;
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 * 
	 * @see com.zalrelia.session.PacketSession#isSendable(com.zalrelia.packet.Packet)
	 */
	public final boolean isSendable(Packet p) {
		// Sendable and receivable depend only on the command id, through the submit and deliver
		// groupings in CmppSequence.
		return CmppSequence.isSubmitType(p.commandId);
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 */
	public final boolean isReceivable(Packet p) {
		return CmppSequence.isDeliverType(p.commandId);
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 */
	public final boolean isHandled(Packet p) {
		// Commands 4, 5 and 9 and their responses, the same ids with the high bit set, count as
		// handled.
		switch (p.commandId) {
		case 0x80000004:
		case 0x80000005:
		case 0x80000009:
		case 4:
		case 5:
		case 9:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 */
	public final boolean isSupported(Packet p) {
		// Only the terminate request 2, which logout answers with a TerminateResponse, and its
		// response count as supported.
		switch (p.commandId) {
		case 2:
		case 0x80000002:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 */
	public final boolean isAcceptable(Packet p) {
		// Only command 8 and its response are acceptable.
		switch (p.commandId) {
		case 8:
		case 0x80000008:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 */
	public boolean isExportable(Packet p) {
		// Exports follow the static table below, which mirrors isImportable. A client transmitter
		// exports what CmppSequence counts as MT and imports MO, and a server transmitter does the
		// reverse; receivers and transceivers pair up the same way.
		return isAllowedForSession(getType(), p.commandId);
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 */
	public boolean isImportable(Packet p) {
		String type = getType();
		int packetType = p.commandId;
		if (type.equals("session.client.transmitter")) {
			return (CmppSequence.isMoType(packetType));
		} else if (type.equals("session.client.receiver")) {
			return (CmppSequence.isStatusReportType(packetType));
		} else if (type.equals("session.client.transceiver")) {
			return (CmppSequence.isResponseType(packetType));
		} else if (type.equals("session.server.transmitter")) {
			return (CmppSequence.isMtType(packetType));
		} else if (type.equals("session.server.receiver")) {
			return (CmppSequence.isReportType(packetType));
		} else if (type.equals("session.server.transceiver")) {
			return (CmppSequence.isQueryType(packetType));
		}
		// Any type string not listed, including one with different letter case, imports nothing.
		return false;
	}

	/**
	 * is this packet type allowed for this session type ?
	 * 
	 * @param sessionType
	 * @param packetType
	 * @return boolean - true allowed, false not
	 */
	public static boolean isAllowedForSession(String sessionType, int packetType) {
		// sessionType must not be null, because equals is called on it; an unknown type allows no
		// packet type.
		if (sessionType.equals("session.client.transmitter")) {
			return (CmppSequence.isMtType(packetType));
		} else if (sessionType.equals("session.client.receiver")) {
			return (CmppSequence.isReportType(packetType));
		} else if (sessionType.equals("session.client.transceiver")) {
			return (CmppSequence.isQueryType(packetType));
		} else if (sessionType.equals("session.server.transmitter")) {
			return (CmppSequence.isMoType(packetType));
		} else if (sessionType.equals("session.server.receiver")) {
			return (CmppSequence.isStatusReportType(packetType));
		} else if (sessionType.equals("session.server.transceiver")) {
			return (CmppSequence.isResponseType(packetType));
		}
		return false;
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 * 
	 * @param p
	 * @return boolean - true pass, false drop
	 */
	protected final boolean preprocess(Packet p) {
		// Command 4 is cast to CmppMessage and command 5 to CmppDeliver, so a packet object of
		// another class throws ClassCastException here.
		switch (p.commandId) {
		case 4: {
			String pfx = this.prefix, ecode = this.enterpriseCode, scode = this.serviceCode;

			CmppMessage s = (CmppMessage) p;
			// The service and enterprise codes are merged before the destination list is decoded
			// with the prefix; postprocess does the same merge but encodes instead.
			mergeAddressFields(scode, ecode, s);
			s.destTerminalIds = AddressCodec.decode(pfx, s.destTerminalIds);
			// A concatenation header (TP-UDHI) is kept as it is, so the content is not converted.
			if (s.tpPid == 0 && s.tpUdhi == 0 && s.msgFmt == 8) {
				// Format 15 is set even when the content is empty. Only non-empty content is
				// converted, and msgLength then follows the new byte count, or 0 if the decoder
				// returns null.
				s.msgFmt = 15;// convert the content from UCS2 to GB2312
				if (s.msgContent != null && s.msgContent.length > 0) {
					s.msgContent = Unicoder.decodeUnicode(s.msgContent, "gb2312");
					s.msgLength = s.msgContent != null ? s.msgContent.length : 0;
				}

			}
			break;
		}

		case 5: {
			String pfx = this.prefix, scode = this.serviceCode;

			CmppDeliver d = (CmppDeliver) p;
			// For a deliver, only the service code is merged, into destinationId, and the source
			// terminal id is decoded with the prefix.
			mergeAddressField(scode, d);
			d.srcTerminalId = AddressCodec.decode(pfx, d.srcTerminalId);
			// A nonzero low nibble of registeredDelivery leaves the content untouched in format 8;
			// for example, 0x11 skips conversion while 0x10 allows it.
			if (d.tpPid == 0 && (d.registeredDelivery & 0x0F) == 0x00 && d.tpUdhi == 0
					&& d.msgFmt == 8) {
				// convert the content from UCS2 to GB2312
				d.msgFmt = 15;
				if (d.msgContent != null && d.msgContent.length > 0) {
					d.msgContent = Unicoder.decodeUnicode(d.msgContent, "gb2312");
					d.msgLength = d.msgContent != null ? d.msgContent.length : 0;
				}
			}
			break;
		}

		default:
			break;
		}

		/***************************************************************************
		 * DO SESSION SPECIFIED PROCESS
		 **************************************************************************/
		return super.preprocess(p);
	}

	/**
	 * Override from {@link PacketSession PacketSession}
	 * 
	 * @param p
	 * @return boolean - true pass, false drop
	 */
	protected final boolean postprocess(Packet p) {
		// Reverses preprocess: terminal ids are encoded with the prefix, and format 15 content is
		// turned back into UCS2 format 8.
		switch (p.commandId) {
		case 4: {
			String ecode = this.enterpriseCode, scode = this.serviceCode, pfx = this.prefix;

			CmppMessage s = (CmppMessage) p;
			mergeAddressFields(scode, ecode, s);
			s.destTerminalIds = AddressCodec.encode(pfx, s.destTerminalIds);
			// Unlike preprocess, this check ignores the protocol id and the user-data header, so
			// every format 15 submit is re-encoded.
			if (s.msgFmt == 15) {
				s.msgFmt = 8;// convert the content from GB2312 to UCS2
				if (s.msgContent != null && s.msgContent.length > 0) {
					s.msgContent = Unicoder.encodeUnicode(s.msgContent, "gb2312");
					s.msgLength = s.msgContent != null ? s.msgContent.length : 0;
				}
			}
			break;
		}

		case 5: {
			String pfx = this.prefix, scode = this.serviceCode;

			CmppDeliver d = (CmppDeliver) p;
			mergeAddressField(scode, d);
			d.srcTerminalId = AddressCodec.encode(pfx, d.srcTerminalId);
			// Only the registeredDelivery low nibble and the format are checked here; tpPid and
			// tpUdhi are not.
			if ((d.registeredDelivery & 0x0F) == 0x00 && d.msgFmt == 15) {
				// convert the content from GB2312 to UCS2
				d.msgFmt = 8;
				if (d.msgContent != null && d.msgContent.length > 0) {
					d.msgContent = Unicoder.encodeUnicode(d.msgContent, "gb2312");
					d.msgLength = d.msgContent != null ? d.msgContent.length : 0;
				}
			}
			break;
		}
		}

		// The base class makes the final pass or drop decision after these rewrites.
		return super.postprocess(p);
	}

	/**
	 * login the connection
	 * 
	 * @return boolean
	 */
	public boolean login() {
		CMPPConnect p;
		CmppPacket r;

		/* initialize the connect packet */
		p = new CMPPConnect();
		Codec c = new Codec();
		// The Codec's bytes form the payload, and the same Codec feeds the authenticator. accept
		// on the peer decodes the payload into a Codec and rebuilds the value from it.
		p.payload = Codec.encode(c.toBytes());
		p.sourceAddr = enterpriseCode;
		// profile is dereferenced before the try block, so a null profile throws here instead of
		// being caught below.
		p.authenticator = profile.buildLoginAuthWithSequence(c);
		// Sequence 1 is used when the session is built on data arrival, otherwise the current
		// sequence; the reply must echo it.
		p.sequence = isBuildWhenDataAvailable() ? 1 : getSequence();
		if (!p.isValid()) {
			Logger.log("CMPPSession(" + getName() + ").login : "
					+ "invalid CMPP connect !", 36028797287399424L);
			return false;
		}

		/* send the packet */
		try {
			// The packet is built first but sent only over a StreamConnection; any other
			// connection is marked authenticated without an exchange.
			if (!(((CmppConnection) getConnector()).getConnection() instanceof StreamConnection)) {
				setAuthenticated(true);
				Logger.log("CMPPSession(" + getName() + ").login : "
						+ "authentication was skipped !", 9007199523176448L);
				return true;
			}
			((CmppConnection) getConnector()).write(p);

			/* check response */
			r = (CmppPacket) ((CmppConnection) getConnector()).read();
			// Success needs a reply with command 0x80000001, the sent sequence and status 0; every
			// other outcome is logged and returns false.
			if (r == null) {
				Logger.log("CMPPSession(" + getName() + ").login : "
						+ "fail to read packet !", 36028797287399424L);
				return false;
			} else if (r.commandId != 0x80000001) {
				Logger.log("CMPPSession(" + getName() + ").login : "
						+ "invalid connect response packet !", 36028797287399424L);
				return false;
			} else if (r.sequence != p.sequence) {
				Logger.log("CMPPSession(" + getName() + ").login : "
						+ "sequence is not according to previous !", 36028797287399424L);
				return false;
			} else {
				CmppStatusResponse resp = (CmppStatusResponse) r;
				if (resp.status != 0) {
					Logger.log("CMPPSession(" + getName() + ").login : "
							+ CmppStatusText.statusText(resp.status) + " !", 36028797287399424L);
					return false;
				}
			}

			setAuthenticated(true);
			return true;
		} catch (Exception e) {
			Logger.log("CMPPSession(" + getName() + ").login : " + e.getMessage(), 36028797287399424L);
			Logger.log("CMPPSession(" + getName() + ").login : " + "unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	/**
	 * accept the connection
	 * 
	 * @return boolean
	 */
	public boolean accept() {
		CmppPacket r;

		/* read connect */
		try {
			// As in login, a non-stream connection is accepted without reading a connect.
			if (!(((CmppConnection) getConnector()).getConnection() instanceof StreamConnection)) {
				setAuthenticated(true);
				Logger.log("CMPPSession(" + getName() + ").accept : "
						+ "authentication was skipped !", 9007199523176448L);
				return true;
			}
			r = (CmppPacket) ((CmppConnection) getConnector()).read();
			if (r == null) {
				Logger.log("CMPPSession(" + getName() + ").accept : "
						+ "fail to read packet !", 36028797287399424L);
				return false;
			} else if (r.commandId != 1) {
				Logger.log("CMPPSession(" + getName() + ").accept : "
						+ "invalid connect packet !", 36028797287399424L);
				return false;
			}
			CMPPConnect p = (CMPPConnect) r;
			// A first sequence other than 1, say 0x20, sets the local sequence to 0x21 so later
			// packets continue after the peer's.
			if (p.sequence != 1) {
				Logger.log("CMPPSession(" + getName() + ").accept : "
						+ "sequence starts at 0x" + Hex.toHex(p.sequence), 9007199523176448L);
				this.setSequence(p.sequence + 1);
			}
			Codec c = new Codec();
			// The peer's payload is decoded into a fresh Codec, and the expected authenticator is
			// built from it, mirroring what login does.
			c.decode(p.payload);

			/* check response */
			CmppStatusResponse q = new CmppStatusResponse(r.sequence);
			q.version = p.version;
			q.authenticator = profile.buildLoginAuthWithSequence(c);
			// Status 2 flags an enterprise-code mismatch and 3 an authenticator mismatch. A
			// ManagerGateway owner whose hasSessionWithinLimit returns true gives -1, and with any
			// other owner the status stays as constructed.
			if (!Strings.matches(p.sourceAddr, enterpriseCode, false)) {
				q.status = 2;
			} else if (!Strings.matches(p.authenticator, q.authenticator, false)) {
				q.status = 3;
			} else if (getOwner() instanceof ManagerGateway) {
				if (((ManagerGateway) getOwner()).hasSessionWithinLimit(getSlot(), getType())) {
					q.status = -1;
				} else {
					q.status = 0x00;
				}
			}

			/* send response and check response */
			q.authenticator = p.authenticator;
			((CmppConnection) getConnector()).write(q);

			// The reply is sent before this check and carries the peer's own authenticator, not
			// the computed one, so it reaches the peer even when the status is a refusal.
			if (q.status != 0) {
				Logger.log("CMPPSession(" + getName() + ").accept : "
						+ "invalid status(" + q.status + ") !", 36028797287399424L);
				return false;
			}

			setAuthenticated(true);
			return true;
		} catch (Exception e) {
			Logger.log("CMPPSession(" + getName() + ").accept : " + e.getMessage(), 36028797287399424L);
			Logger.log("CMPPSession(" + getName() + ").accept : " + "unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	/**
	 * logout the connection
	 * 
	 * @return boolean
	 */
	public final boolean logout() {
		Terminate p;
		CmppPacket r;

		/* make terminate packet */
		p = new Terminate();
		// The terminate takes the current sequence; the peer's reply is not checked against it.
		p.sequence = getSequence();

		/* send the packet */
		try {
			// Over a non-stream connection, the session is marked unauthenticated and reported as
			// logged out without sending anything.
			if (!(((CmppConnection) getConnector()).getConnection() instanceof StreamConnection)) {
				setAuthenticated(false);
				Logger.log("CMPPSession(" + getName() + ").logout : "
						+ "authentication was skipped !", 9007199523176448L);
				return true;
			}
			/* send terminate */
			((CmppConnection) getConnector()).write(p);

			/* check response */
			r = (CmppPacket) ((CmppConnection) getConnector()).read();
			// If the peer sends its own terminate instead of a response, it is answered with a
			// TerminateResponse carrying the peer's sequence, and the logout still succeeds; any
			// other command fails.
			if (r == null) {
				Logger.log("CMPPSession(" + getName() + ").logout : "
						+ "fail to read packet !", 36028797287399424L);
				return false;
			} else if (r.commandId == 2) {
				/* send terminate response */
				TerminateResponse p1 = new TerminateResponse(r.sequence);
				((CmppConnection) getConnector()).write(p1);
				Logger.log("CMPPSession(" + getName() + ").logout : "
						+ "terminate request was received !", 4503599895805952L);
			} else if (r.commandId != 0x80000002) {
				Logger.log("CMPPSession(" + getName() + ").logout : "
						+ "invalid terminate response packet !", 36028797287399424L);
				return false;
			} else {
				Logger.log("CMPPSession(" + getName() + ").logout : "
						+ "terminate response was received !", 4503599895805952L);
			}

			// Either accepted reply clears the authenticated flag.
			setAuthenticated(false);
			return true;
		} catch (Exception e) {
			Logger.log("CMPPSession(" + getName() + ").logout : " + e.getMessage(), 36028797287399424L);
			Logger.log("CMPPSession(" + getName() + ").logout : " + "unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	/**
	 * close the session
	 * 
	 * @return boolean
	 */
	public final boolean enquire() {
		// Queues an active-test packet through submit, tagged with an Address that names this
		// session's id and type and holds -1 for id and sequence, then lets the base class finish
		// the enquiry.
		CMPPActiveTest test = new CMPPActiveTest(0);
		test.timeout = -1L;
		Address addr = new Address();
		addr.setId(-1L);
		addr.setSequence(-1L);
		addr.setSessionId(getId());
		addr.setSessionType(getType());
		addr.setStatus(0);
		test.setAddress(addr);
		submit(test);

		return super.enquire();
	}

	/**
	 * merge the destination address
	 * 
	 * @param serviceCode
	 * @param enterpriseCode
	 * @param p
	 */
	private static void mergeAddressFields(String serviceCode, String enterpriseCode,
			CmppMessage p) {
		// merge other fields together
		if (enterpriseCode != null && enterpriseCode.length() > 0) {
			// A non-empty enterprise code overwrites msgSrc, whatever it held.
			p.msgSrc = enterpriseCode;
		}
		if (serviceCode != null && serviceCode.length() > 0) {
			// srcTerminalId is the field rewritten here. An empty one becomes the service code,
			// and one already starting with the code is kept. Otherwise its first characters, as
			// many as the code is long, are replaced by the code: code 1065 turns 9999123 into
			// 1065123, and 99 into just 1065.
			String destAddress = p.srcTerminalId;
			if (destAddress == null || destAddress.length() <= 0) {
				p.srcTerminalId = serviceCode;
				return;
			}

			if (destAddress.startsWith(serviceCode)) {
				return;
			} else {
				p.srcTerminalId = serviceCode;
			}

			if (destAddress.length() > serviceCode.length()) {
				p.srcTerminalId = p.srcTerminalId + destAddress.substring(serviceCode.length());
			}
		}
	}

	/**
	 * merge the service code
	 * 
	 * @param serviceCode
	 * @param p
	 */
	private static void mergeAddressField(String serviceCode, CmppDeliver p) {
		if (serviceCode != null && serviceCode.length() > 0) {
			// destinationId follows the same rule as srcTerminalId above; for example, code 10658
			// turns 12345678 into 10658678.
			String current = p.destinationId;
			if (current == null || current.length() <= 0) {
				p.destinationId = serviceCode;
				return;
			}

			if (current.startsWith(serviceCode)) {
				return;
			} else {
				p.destinationId = serviceCode;
			}

			if (current.length() > serviceCode.length()) {
				p.destinationId = p.destinationId
						+ current.substring(serviceCode.length());
			}
		}
	}
}
