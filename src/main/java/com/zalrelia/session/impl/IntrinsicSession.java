/*
 * Runs the connect handshake for sessions that authenticate with the profile's account and
 * password entries instead of the enterprise code. login sends a connect and checks the reply.
 * accept reads a peer's connect and answers with a status response. Both mark success with
 * setAuthenticated. Session types ending in "receiver" skip the exchange and are marked
 * authenticated at once. Both methods use the inherited profile, so loadUserProfiles must have
 * filled it first.
 */
package com.zalrelia.session.impl;

import com.zalrelia.Codec;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.cmpp.CmppConnection;
import com.zalrelia.cmpp.CMPPConnect;
import com.zalrelia.cmpp.CmppPacket;
import com.zalrelia.cmpp.CmppStatusResponse;
import com.zalrelia.cmpp.CmppStatusText;

public final class IntrinsicSession extends Session {
	/**
	 * constructor
	 * 
	 * @param name
	 * @param type
	 */
	public IntrinsicSession(String name, String type) {
		super(name, type);
	}

	/**
	 * Override from {@link Session Session}
	 * 
	 * @return boolean
	 */
	public final boolean login() {
		/* receiver will not login */
		String type = getType();
		// endsWith matches both "session.client.receiver" and "session.server.receiver", so for
		// either type no packet is read or written.
		if (type.endsWith("receiver")) {
			setAuthenticated(true);
			Logger.log("IntrinsicSession(" + getName()
					+ ").login : " + "authentication was skipped for receiver !",
					4503599895805952L);
			return true;
		}

		CMPPConnect p;
		CmppPacket r;

		/* initialize the connect packet */
		p = new CMPPConnect();
		Codec c = new Codec();
		p.payload = Codec.encode(c.toBytes());
		p.sourceAddr = profile.getValue("\\account", null);
		// The authenticator comes from the password alone, so accept below rebuilds the same value
		// to compare against.
		p.authenticator = profile.buildSubmitAuth(profile.getValue("\\password", null));
		// A session built when data becomes available starts a fresh exchange at sequence 1;
		// otherwise it uses the current session sequence, and the reply must echo that value.
		p.sequence = isBuildWhenDataAvailable() ? 1 : getSequence();
		if (!p.isValid()) {
			Logger.log("IntrinsicSession(" + getName() + ").login : "
					+ "invalid CMPP connect !", 36028797287399424L);
			return false;
		}

		/* send the packet */
		try {
			((CmppConnection) getConnector()).write(p);

			/* check response */
			r = (CmppPacket) ((CmppConnection) getConnector()).read();
			// Every failure here returns false without marking the session authenticated; success
			// needs command 0x80000001, the same sequence and a zero status.
			if (r == null) {
				Logger.log("IntrinsicSession(" + getName() + ").login : "
						+ "fail to read packet !", 36028797287399424L);
				return false;
			} else if (r.commandId != 0x80000001) {
				Logger.log("IntrinsicSession(" + getName() + ").login : "
						+ "invalid connect response packet !", 36028797287399424L);
				return false;
			} else if (r.sequence != p.sequence) {
				Logger.log("IntrinsicSession(" + getName() + ").login : "
						+ "sequence is not according to previous !", 36028797287399424L);
				return false;
			} else {
				CmppStatusResponse resp = (CmppStatusResponse) r;
				if (resp.status != 0) {
					Logger.log("IntrinsicSession(" + getName() + ").login : "
							+ CmppStatusText.statusText(resp.status) + " !", 36028797287399424L);
					return false;
				}
			}

			setAuthenticated(true);
			return true;
		} catch (Exception e) {
			Logger.log("IntrinsicSession(" + getName() + ").login : "
					+ e.getClass().getName() + "(" + e.getMessage() + ")", 36028797287399424L);
			Logger.log("IntrinsicSession(" + getName() + ").login : "
					+ "unexpected exit !", 36028797287399424L);
			return false;
		}
	}

	/** Override from {@link Session Session} */
	public final boolean accept() {
		/* receiver will not login */
		String type = getType();
		if (type.endsWith("receiver")) {
			setAuthenticated(true);
			Logger.log("IntrinsicSession(" + getName()
					+ ").accept : " + "authentication was skipped for receiver !",
					4503599895805952L);
			return true;
		}

		CmppPacket r;

		/* read connect */
		try {
			r = (CmppPacket) ((CmppConnection) getConnector()).read();
			if (r == null) {
				Logger.log("IntrinsicSession(" + getName() + ").accept : "
						+ "fail to read packet !", 36028797287399424L);
				return false;
			} else if (r.commandId != 1) {
				Logger.log("IntrinsicSession(" + getName() + ").accept : "
						+ "invalid connect packet !", 36028797287399424L);
				return false;
			}
			CMPPConnect p = (CMPPConnect) r;
			// A peer whose first sequence is not 1 moves the local sequence just past it; for
			// example, a connect with 0x10 makes the next local sequence 0x11.
			if (p.sequence != 1) {
				Logger.log("IntrinsicSession(" + getName() + ").accept : "
						+ "sequence starts at 0x" + Hex.toHex(p.sequence), 9007199523176448L);
				this.setSequence(p.sequence + 1);
			}
			Codec c = new Codec();
			c.decode(p.payload);

			/* check response */
			CmppStatusResponse q = new CmppStatusResponse(r.sequence);
			q.version = p.version;
			q.authenticator = profile.buildSubmitAuth(profile.getValue("\\password", null));
			// Status 2 marks an account mismatch and 3 an authenticator mismatch. A ManagerGateway
			// owner whose hasSessionWithinLimit returns true yields -1, and any other owner leaves
			// the status as constructed.
			if (!Strings.matches(p.sourceAddr, profile.getValue("\\account", null), false)) {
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
			((CmppConnection) getConnector()).write(q);

			// The response is written before this check, so a refused peer still receives the
			// status code before this method returns false.
			if (q.status != 0) {
				Logger.log("IntrinsicSession(" + getName() + ").accept : "
						+ "invalid status(" + q.status + ") !", 36028797287399424L);
				return false;
			}

			setAuthenticated(true);
			return true;
		} catch (Exception e) {
			Logger.log("IntrinsicSession(" + getName() + ").accept : "
					+ e.getMessage(), 36028797287399424L);
			Logger.log("IntrinsicSession(" + getName() + ").accept : "
					+ "unexpected exit !", 36028797287399424L);
			return false;
		}
	}
}
