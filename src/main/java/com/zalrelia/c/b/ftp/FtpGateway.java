/*
 * Builds the sessions for an FTP gateway. Prefixes starting with "session.client" get an
 * FtpClientSession, and those starting with "session.server" get a LoginSession. Each such session
 * gets its id and a log file named by its hex id inside getLogDirectory(). Any other prefix goes
 * to ManagerGateway. Authentication uses a plain Authenticator over the given Config.
 */
package com.zalrelia.c.b.ftp;

import com.zalrelia.Hex;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.ftp.server.FtpClientSession;
import com.zalrelia.ftp.server.FtpSession;
import com.zalrelia.ftp.server.LoginSession;

import java.io.File;

public class FtpGateway extends ManagerGateway {

    /**
     * Uses "gateway.ftp" as the tag; the two-argument form lets subclasses pass their own tag.
     */
    public FtpGateway(String name) {
        this("gateway.ftp", name);

    }

    public FtpGateway(String tag, String name) {

        super(tag, name);
    }

    @Override
    public Authenticator createAuthentication(Config n) {
        return new Authenticator(n);
    }

    @Override
    public AuthenticatedSession createSession(int id, String servicePrefix) {

        FtpSession session = null;

        String _id = Hex.format(id);

        // The session's name is the gateway name, then ".session[", the hex id and "]".
        String prefix = getName() + ".session[" + _id + "]";

        /*
         * check for services we handle...
		 */
        if (servicePrefix.startsWith("session.client") || servicePrefix.startsWith("session.server")) {

            if (servicePrefix.startsWith("session.client")) {

                // Create a client session...
                session = new FtpClientSession(servicePrefix, prefix);
            } else if (servicePrefix.startsWith("session.server")) {

                session = new LoginSession(servicePrefix, prefix);
            } else {

                return null;
            }

            session.setId(id);

            String fileName = Hex.format(id);

            // The log file uses the same hex id as the session name, so there is one file per
            // session id; getLogDirectory creates the folder when needed.
            File logpath = new File(getLogDirectory(), fileName);

            session.setLogFile(logpath);
        } else {

            return super.createSession(id, servicePrefix);
        }

        return session;
    }

    /**
     * The folder the sessions' log files go to: "log" under the gateway's home, made when missing.
     */
    public final File getLogDirectory() {
        File directory = new File(getHome(), "log");
        if (!directory.isDirectory())
            directory.mkdirs();
        return directory;
    }
}
