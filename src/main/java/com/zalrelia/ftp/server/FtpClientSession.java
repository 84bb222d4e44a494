package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.Session;

/**
 * FTP client session: logs in to the remote FTP server over the connection its connecter opened
 * (USER/PASS with the \account and \password of the user profile); its client thread then polls
 * the remote request directory.
 */
public class FtpClientSession extends FtpSession implements GatewaySession {
	/** the user's authentication entry, as the subclasses read it. */
	protected Authenticator handler;

	public FtpClientSession(final String type, final String name) {
		super(type, name);
	}

	public void finalize() {
		super.finalize();
		this.handler = null;
	}

	/**
	 * reads the greeting and logs in.
	 */
	public final boolean login() {
		try {
			String line = readLine();
			if (line == null || !line.startsWith("220")) {
				Logger.log("FTPClient(" + getSessionName() + ").login : invalid greeting(" + line + ") !", 36028797287399424L);
				return false;
			}
			String account = profile.getValue("\\account", null);
			String password = profile.getValue("\\password", null);
			if (account == null || password == null) {
				Logger.log("FTPClient(" + getSessionName() + ").login : no account or password in profile !", 36028797287399424L);
				return false;
			}
			if (!execute("USER " + account, 331) || !execute("PASS " + password, 230)) {
				Logger.log("FTPClient(" + getSessionName() + ").login : fail to login !", 36028797287399424L);
				return false;
			}
			setAuthenticated(true);
			return true;
		} catch (Exception ex) {
			Logger.log("FTPClient(" + getSessionName() + ").login : " + ex.getMessage(), 36028797287399424L);
			Logger.log("FTPClient(" + getSessionName() + ").login : unexpected exit !", 36028797287399424L);
		}
		return false;
	}

	/** a client session never accepts a peer. */
	public final boolean accept() {
		return false;
	}

	/** the service code of the user profile. */
	public final String getGroupId() {
		return (profile != null) ? profile.getValue("\\service_code", null) : null;
	}

	/** the name of the gateway the session belongs to. */
	public final String getGatewayId() {
		Session owner = getOwner();
		return (owner != null) ? owner.getName() : null;
	}
}
