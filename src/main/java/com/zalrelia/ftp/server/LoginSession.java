/*
 * Runs the server side of an FTP login over a text connector. accept sends the 220 welcome, reads
 * a USER line and then a PASS line, and compares both values with the profile's account and
 * password. It then rejects the session with 421 if the owner's limit check fails, and otherwise
 * replies 230 and marks the session authenticated. Every failed step, including any exception,
 * logs and returns false without setting authentication. process stops the session once enquiries
 * have expired and otherwise defers to the base session.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.io.adapter.TextAdapter;
import com.zalrelia.gateway.ManagerGateway;

public final class LoginSession extends FtpSession {

    protected final boolean process() {
        boolean ret;
	// Checked before delegating, so an expired session ends even if the base processing would
	// still succeed.
	if(isEnquireExpired()) {
            Logger.log("FTPServer(" + getSessionName() + ").preprocess : " +
                    "no enquires for long time !", 36028797287399424L);
	    return false;
        }
	ret = super.process();
	return ret;
    }

    public final boolean accept() {
	try {
	    reply(220, welcome);
            // The connector is cast to TextAdapter, so a connector of any other type raises a
            // ClassCastException, which the catch below turns into a false result.
            String s = ((TextAdapter) getConnector()).readString();
	    if(s == null
	       || s.length() <= 0) {
                Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "fail to read user !", 36028797287399424L);
		return false;
	    }
	    // The prefix test is case-sensitive: "USER bob" passes, but "user bob" is rejected.
	    if(!s.startsWith("USER")) {
                Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "invalid USER command !", 36028797287399424L);
                return false;
            }
            // Drops the four-letter command and trims the separator, so "USER bob" gives the
            // account "bob".
            String account = s.substring(4).trim();
	    reply(331, "Need password.");
            s = ((TextAdapter) getConnector()).readString();
            if(s == null
               || s.length() <= 0) {
                Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "fail to read password !", 36028797287399424L);
                return false;
            }
            if(!s.startsWith("PASS")) {
                Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "invalid PASS command !", 36028797287399424L);
                return false;
            }
            String password = s.substring(4).trim();
            // The profile lookups default to null, so a profile with no account or password entry
            // makes equals false and the login is refused with 530.
            if(!account.equals(profile.getValue("\\account", null))
               || !password.equals(profile.getValue("\\password", null))) {
		reply(530, "Not logged in.");
		Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "fail to login !", 36028797287399424L);
		return false;
	    }
	    // Only ManagerGateway owners are checked. The session is refused when
	    // hasSessionWithinLimit returns true for this slot and type, and owners of other types
	    // skip the check.
	    if ((getOwner() instanceof ManagerGateway)
		&& ((ManagerGateway) getOwner()).hasSessionWithinLimit(getSlot(), getType())) {
		reply(421, "Too many connections.");
		Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "too many connections !", 36028797287399424L);
		return false;
	    }
	    reply(230, "User logged in.");
	    setAuthenticated(true);
	} catch(Exception ex) {
		Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         ex.getMessage(), 36028797287399424L);
		Logger.log("FTPServer(" + getSessionName() + ").accept : " +
                         "unexpected exit !", 36028797287399424L);
		return false;
	}
	return true;
    }

    public LoginSession(String log1,
                        String log2) {
        super(log1, log2);
    }

    /** a server session never logs in to its peer. */
    public final boolean login() {
        return false;
    }

}
