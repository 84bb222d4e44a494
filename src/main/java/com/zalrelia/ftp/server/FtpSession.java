package com.zalrelia.ftp.server;

import com.zalrelia.Log;
import com.zalrelia.config.Settings;
import com.zalrelia.message.Envelope;
import com.zalrelia.net.NetException;
import com.zalrelia.net.adapter.LineAdapter;
import com.zalrelia.core.auth.UserProfile;
import com.zalrelia.service.owner.SessionOwner;
import com.zalrelia.service.session.AbstractSession;

import java.io.File;
import java.io.IOException;

public abstract class FtpSession extends AbstractSession {

	private SessionOwner owner;
	protected FtpThread thread;
	protected String welcome;
	protected UserProfile profile;
	
	public FtpSession(String name, String type) {
		super(name, type, new LineAdapter());
	}
	
	/**
	 * @see java.lang.Object#finalize()
	 */
	public void finalize() {
		super.finalize();
		thread = null;
		owner = null;
		welcome = null;
		profile = null;
	}

	/**
	 * @return <code>true</code> if the owner is set and ready, <code>false</code> otherwise.
	 */
	protected final boolean isOwnerReady() {
		if (owner != null) 
			return owner.isReady();
		else 
			return false;
	}
	
	/**
	 * passes the envelope to the owner.
	 */
	protected final void openAdapter(Envelope envelope) {
		if (owner != null) {
			resetMessage();
			owner.send(envelope);
		}
	}
	
	/**
	 * loads the user profile and the welcome message.
	 */
	public boolean isReady() {
		if (profile == null) profile = (UserProfile)getUserInfo();
		if (profile == null) {
			Log.write("FTPSession(" + getSessionName() + ").loadUserProfiles : " + 
					"fail to get authenticate !", 36028797287399424L);
			return false;
		}
		welcome = profile.getString("\\welcome", null);
		if (welcome == null || welcome.length() <= 0) welcome = 
			"220 simple ftp server [Written by support@vendor.example] is ready !";
		return true;
	}
	
	/**
	 * creates the ftp thread according to the session type.
	 */
	protected final boolean configure(Settings config, File base) {
		String mode = config.getString("\\.mode", null);
		String type = getType();
		if (type.startsWith("session.client")) {
			if (mode != null && mode.length() > 0) {
				if (mode.equals("sbell")) thread = new StreamingClientThread(this);
			}
			if (thread == null) {
				thread = new DefaultClientThread(this);
				Log.write("FTPSession(" + getSessionName() + ").prepare : " + 
						"default client mode was used !", 4503599895805952L);
			}
		} else if (getType().startsWith("session.server")) {
			if (thread == null) {
				thread = new FtpServerThread(this);
				Log.write("FTPSession(" + getSessionName() + ").prepare : " + 
						"default server mode was used !", 4503599895805952L);
			}
		} else {
			Log.write("FTPSession(" + getSessionName() + ").prepare : " + "invalid type(" + getType() + ") of session !", 36028797287399424L);
			return false;
		}
		if (thread != null) 
			thread.setFlux(config.getInt("\\.flux", -1));
		return super.configure(config, base);
	}

	/**
	 * takes the owner and starts the ftp thread.
	 */
	protected boolean start() {
		if (!(getOwner() instanceof SessionOwner)) {
			Log.write("FTPSession(" + getSessionName() + ").prepared : " + "invalid owner !", 36028797287399424L);
			return false;
		}
		owner = (SessionOwner)getOwner();
		if (thread == null) {
			Log.write("FTPSession(" + getSessionName() + ").prepared : " + "invalid ftp session thread !", 36028797287399424L);
			return false;
		}
		thread.setName(getSessionName() + ".FTP");
		if (!thread.startup()) {
			Log.write("FTPSession(" + getSessionName() + ").prepared : " + "fail to startup thread !", 36028797287399424L);
			return false;
		} else {
			return super.start();
		}
	}
	
	/**
	 * process via ftp session.
	 * 
	 * @return <code>true</code> if success, <code>false</code> otherwise.
	 */
	protected boolean process() {
		if (thread != null && !thread.isRunning()) {
			Log.write("FTPSession(" + getSessionName() + ").preprocess : " + "thread stopped unexpectedly !", 36028797287399424L);
			return false;
		}
		return super.process();
	}

	/**
	 * shuts down the ftp thread.
	 */
	protected final void shutdown() {
		super.shutdown();
		if (thread != null) {
			thread.shutdown();
			Log.write("FTPSession(" + getSessionName() + ").preclosed : " + 
					"thread was shutdown !", 4503599895805952L);
		}
	}
	
	/**
	 * format and reply to ftp client.
	 * 
	 * @param code
	 * @param message
	 */
	public final void reply(int code, String message) throws NetException, IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(code);
		buffer.append(' ');
		buffer.append(message);
		String reply = buffer.toString();
		((LineAdapter)getAdapter()).writeLine(reply);
		((LineAdapter)getAdapter()).flush();
		Log.write("FTPSession(" + getSessionName() + ").reply : " + reply, 4503599895805952L);
	}
	
	/**
	 * sends a command and checks that the reply starts with the expected code.
	 * 
	 * @param command
	 * @param code
	 */
	public final boolean execute(String command, int code) throws NetException, IOException {
		((LineAdapter)getAdapter()).writeLine(command);
		Log.write("FTPSession(" + getSessionName() + ").execute : " + command, 4503599895805952L);
		((LineAdapter)getAdapter()).flush();
		String line = ((LineAdapter)getAdapter()).readLine();
		Log.write("FTPSession(" + getSessionName() + ").execute : " + line, 4503599895805952L);
		if (line == null || line.length() <= 0) {
			Log.write("FTPSession(" + getSessionName() + ").execute : " + 
					"invalid reply !", 36028797287399424L);
			return false;
		}
		if (!line.startsWith(Integer.toString(code))) {
			Log.write("FTPSession(" + getSessionName() + ").execute : " + 
					"fail to reply(" + line + ") !", 36028797287399424L);
			return false;
		}
		return true;
	}

}
