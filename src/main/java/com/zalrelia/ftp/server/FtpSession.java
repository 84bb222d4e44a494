package com.zalrelia.ftp.server;

import com.zalrelia.Log;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.io.adapter.TextAdapter;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.session.ConsoleSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class FtpSession extends ConsoleSession {

	private GatewayBase owner;
	protected FtpThread thread;
	protected String welcome;
	protected Authenticator profile;
	private File logFile;
	
	public FtpSession(String name, String type) {
		super(name, type, new TextAdapter());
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
		logFile = null;
	}

	/**
	 * @return <code>true</code> if the owner is set and ready, <code>false</code> otherwise.
	 */
	protected final boolean isOwnerReady() {
		if (owner != null) 
			return owner.canInput();
		else 
			return false;
	}
	
	/**
	 * passes the envelope to the owner.
	 */
	protected final void openAdapter(Envelope envelope) {
		if (owner != null) {
			resetMessage();
			owner.inputMessage(envelope, envelope.getPriority());
		}
	}
	
	/**
	 * loads the user profile and the welcome message.
	 */
	public boolean loadUserProfiles() {
		if (profile == null) profile = getAuthenticator();
		if (profile == null) {
			Log.write("FTPSession(" + getSessionName() + ").loadUserProfiles : " + 
					"fail to get authenticate !", 36028797287399424L);
			return false;
		}
		welcome = profile.getValue("\\welcome", null);
		if (welcome == null || welcome.length() <= 0) welcome = 
			"simple ftp server [Written by support@vendor.example] is ready !";
		return true;
	}
	
	/**
	 * creates the ftp thread according to the session type.
	 */
	protected final boolean prepare(Config config, File base) {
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
		return super.prepare(config, base);
	}

	/**
	 * takes the owner and starts the ftp thread.
	 */
	protected boolean prepared() {
		if (!(getOwner() instanceof GatewayBase)) {
			Log.write("FTPSession(" + getSessionName() + ").prepared : " + "invalid owner !", 36028797287399424L);
			return false;
		}
		owner = (GatewayBase)getOwner();
		if (thread == null) {
			Log.write("FTPSession(" + getSessionName() + ").prepared : " + "invalid ftp session thread !", 36028797287399424L);
			return false;
		}
		thread.setName(getSessionName() + ".FTP");
		if (!thread.startup()) {
			Log.write("FTPSession(" + getSessionName() + ").prepared : " + "fail to startup thread !", 36028797287399424L);
			return false;
		} else {
			return super.prepared();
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
	protected final void preclosed() {
		super.preclosed();
		// a thread blocked on the control connection ends when the connection closes
		closeConnector();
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
	public final void reply(int code, String message) throws ConnectionException, IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(code);
		buffer.append(' ');
		buffer.append(message);
		String reply = buffer.toString();
		((TextAdapter)getConnector()).writeString(reply);
		writeLog(reply);
		Log.write("FTPSession(" + getSessionName() + ").reply : " + reply, 4503599895805952L);
	}
	
	/**
	 * sends a command and checks that the reply starts with the expected code.
	 * 
	 * @param command
	 * @param code
	 */
	public final boolean execute(String command, int code) throws ConnectionException, IOException {
		((TextAdapter)getConnector()).writeString(command);
		writeLog(command);
		Log.write("FTPSession(" + getSessionName() + ").execute : " + command, 4503599895805952L);
		String line = ((TextAdapter)getConnector()).readString();
		writeLog(line);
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

	public final String getSessionName() {
		return getName();
	}

	/** a command was read: restarts the message timeout. */
	public final void beginCommand() {
		resetMessage();
	}

	/** a command was answered: restarts the idle (enquire) timeout. */
	public final void endCommand() {
		resetEnquire();
	}

	/**
	 * sets the file the control-connection lines of this session (commands and replies) are
	 * appended to.
	 */
	public final void setLogFile(File file) {
		logFile = file;
	}

	private void writeLog(String line) {
		if (logFile == null || line == null) return;
		try {
			FileWriter writer = new FileWriter(logFile, true);
			try {
				writer.write(line + "\r\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.write("FTPSession(" + getSessionName() + ").writeLog : " + e.getMessage(), 36028797287399424L);
		}
	}

}
