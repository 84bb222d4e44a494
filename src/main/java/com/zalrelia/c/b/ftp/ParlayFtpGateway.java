/*
 * An FTP gateway variant tagged "gateway.ftp.parlay" that authenticates through MpcpRequestHandler
 * instead of a plain Authenticator. For "session.client" prefixes it makes a ParlayFtpClient, with
 * the same id and log file setup as FtpGateway. Every other prefix, "session.server" included,
 * goes to FtpGateway.createSession.
 */
package com.zalrelia.c.b.ftp;

import com.zalrelia.Hex;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.ftp.server.FtpSession;
import com.zalrelia.ftp.server.ParlayFtpClient;

import java.io.File;

public final class ParlayFtpGateway extends FtpGateway {

    public ParlayFtpGateway(String s) {
        super("gateway.ftp.parlay", s);
    }

    @Override
    public final Authenticator createAuthentication(Config n) {
        return new MpcpRequestHandler(n);
    }

    @Override
    public final AuthenticatedSession createSession(int id, String servicePrefix) {

        FtpSession session = null;

        String _id = Hex.format(id);

        String prefix = getName() + ".session[" + _id + "]";

        /*
         * check for services we handle...
		 */
        if (servicePrefix.startsWith("session.client") || servicePrefix.startsWith("session.server")) {

            if (servicePrefix.startsWith("session.client")) {

                // Create a client session...
                session = new ParlayFtpClient(servicePrefix, prefix);

                session.setId(id);

                String fileName = Hex.format(id);

                File logpath = new File(getLogDirectory(), fileName);

                session.setLogFile(logpath);
            } else {

                // A "session.server" prefix lands here, so FtpGateway builds the server session as
                // a LoginSession with its own log file.
                return super.createSession(id, servicePrefix);
            }
        } else {

            return super.createSession(id, servicePrefix);
        }

        return session;
    }
}
