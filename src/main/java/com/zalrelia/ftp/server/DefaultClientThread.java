package com.zalrelia.ftp.server;

/**
 * Client thread of the default client mode: fetches the request files and runs ClientThread's
 * default content and response handling on them.
 */
public final class DefaultClientThread extends ClientThread {

	public DefaultClientThread(final FtpSession session) {
		super(session);
	}
}
