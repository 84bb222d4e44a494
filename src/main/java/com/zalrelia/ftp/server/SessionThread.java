package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.net.ConnectionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FTP client work thread. Each scan lists the remote request directory over the session's control
 * connection, fetches every request file into the session's user directory, hands it to doProcess
 * and deletes the remote file once it was processed. Data connections are passive (PASV), transfers
 * binary (TYPE I).
 */
public abstract class SessionThread extends FtpThread {
	/** the remote request directory, null for the login directory. */
	protected String remotePath;

	public SessionThread(final FtpSession session) {
		super(session);
		// one scan a second unless the session sets another interval
		setInterval(1000L);
	}

	public void finalize() {
		super.finalize();
		this.remotePath = null;
	}

	public final void setRequestDirectory(final String directory) {
		this.remotePath = directory;
	}

	/**
	 * handles a fetched file.
	 * 
	 * @return true when the file was processed and its remote copy may be deleted
	 */
	protected abstract boolean doProcess(File file);

	protected boolean prepared() {
		try {
			if (!session.execute("TYPE I", 200)) {
				Logger.log("FTPSessionThread(" + getName() + ").prepared : fail to set binary type !", 36028797287399424L);
				return false;
			}
			setTransferType('I');
		} catch (Exception ex) {
			Logger.log("FTPSessionThread(" + getName() + ").prepared : " + ex.getMessage(), 36028797287399424L);
			return false;
		}
		return super.prepared();
	}

	/**
	 * one scan of the request directory. A fetched request is deleted on the server whether or not
	 * it was processed, so it gives its messages once; a broken control connection ends the thread.
	 */
	protected boolean process() {
		try {
			File directory = session.getUserDirectory();
			if (directory == null) {
				Logger.log("FTPSessionThread(" + getName() + ").process : no local directory !", 36028797287399424L);
				return false;
			}
			String[] names = listFiles(this.remotePath);
			if (names == null)
				return false;
			for (int i = 0; i < names.length; i++) {
				// only request files are fetched; the replies this client uploads land next to them
				if (!names[i].endsWith(".REQ"))
					continue;
				File file = new File(directory, names[i]);
				if (!getFile(this.remotePath, names[i], file)) {
					Logger.log("FTPSessionThread(" + getName() + ").process : fail to get file(" + names[i] + ") !", 36028797287399424L);
				} else {
					boolean processed = doProcess(file);
					if (!session.execute("DELE " + pathOf(this.remotePath, names[i]), 250))
						Logger.log("FTPSessionThread(" + getName() + ").process : fail to delete remote file(" + names[i] + ") !", 36028797287399424L);
					else if (!processed)
						Logger.log("FTPSessionThread(" + getName() + ").process : file(" + names[i] + ") was not processed !", 36028797287399424L);
					else
						Logger.log("FTPSessionThread(" + getName() + ").process : file(" + names[i] + ") was processed !", 4503599895805952L);
				}
				file.delete();
			}
		} catch (Exception ex) {
			Logger.log("FTPSessionThread(" + getName() + ").process : " + ex.getMessage(), 36028797287399424L);
			Logger.log("FTPSessionThread(" + getName() + ").process : unexpected exit !", 36028797287399424L);
			return false;
		}
		return super.process();
	}

	/**
	 * uploads a local file as directory/name.
	 * 
	 * @return true when the server confirmed the transfer
	 */
	protected final boolean putFile(final String directory, final String name, final File file)
			throws ConnectionException, IOException {
		Socket socket = openPassive();
		if (socket == null)
			return false;
		try {
			if (!session.execute("STOR " + pathOf(directory, name), 150))
				return false;
			FileInputStream is = new FileInputStream(file);
			try {
				streamCopier.copyToSocket(is, socket, streamProvider);
			} finally {
				is.close();
			}
		} finally {
			socket.close();
		}
		return isComplete();
	}

	private boolean getFile(final String directory, final String name, final File file)
			throws ConnectionException, IOException {
		Socket socket = openPassive();
		if (socket == null)
			return false;
		try {
			if (!session.execute("RETR " + pathOf(directory, name), 150))
				return false;
			FileOutputStream os = new FileOutputStream(file);
			try {
				streamCopier.copyFromSocket(socket, os, streamProvider);
			} finally {
				os.close();
			}
		} finally {
			socket.close();
		}
		return isComplete();
	}

	/**
	 * @return the file names of the remote directory (NLST), null on failure
	 */
	private String[] listFiles(final String directory) throws ConnectionException, IOException {
		Socket socket = openPassive();
		if (socket == null)
			return null;
		Vector names = new Vector();
		try {
			if (!session.execute((directory == null) ? "NLST" : "NLST " + directory, 150))
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// some servers give the names with the directory in front
				line = line.substring(line.lastIndexOf('/') + 1).trim();
				if (line.length() > 0)
					names.addElement(line);
			}
		} finally {
			socket.close();
		}
		if (!isComplete())
			return null;
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * PASV: takes the data address from the 227 reply and connects to it.
	 * 
	 * @return the data socket, null on failure
	 */
	private Socket openPassive() throws ConnectionException, IOException {
		session.writeLine("PASV");
		String reply = session.readLine();
		int begin, end;
		if (reply == null || !reply.startsWith("227") || (begin = reply.indexOf('(')) < 0
				|| (end = reply.indexOf(')', begin)) < 0) {
			Logger.log("FTPSessionThread(" + getName() + ").openPassive : invalid reply(" + reply + ") !", 36028797287399424L);
			return null;
		}
		StringTokenizer tokenizer = new StringTokenizer(reply.substring(begin + 1, end), ",");
		if (tokenizer.countTokens() != 6) {
			Logger.log("FTPSessionThread(" + getName() + ").openPassive : invalid address(" + reply + ") !", 36028797287399424L);
			return null;
		}
		this.host = tokenizer.nextToken().trim() + "." + tokenizer.nextToken().trim() + "."
				+ tokenizer.nextToken().trim() + "." + tokenizer.nextToken().trim();
		this.port = (Integer.parseInt(tokenizer.nextToken().trim()) << 8) | Integer.parseInt(tokenizer.nextToken().trim());
		setTransferMode(0);
		return getDataSocket();
	}

	/**
	 * reads the reply that ends a transfer.
	 */
	private boolean isComplete() throws ConnectionException, IOException {
		String line = session.readLine();
		Logger.log("FTPSessionThread(" + getName() + ").transfer : " + line, 4503599895805952L);
		return line != null && line.startsWith("226");
	}

	private static String pathOf(final String directory, final String name) {
		if (directory == null || directory.length() <= 0)
			return name;
		return directory.endsWith("/") ? directory + name : directory + "/" + name;
	}
}
