/*
 * Serves the server side of an FTP control connection. process reads one command line from the
 * session, branches on its leading keyword and answers with a numeric reply through session.reply.
 * Data commands (LIST, NLST, RETR, STOR) get a data socket from getDataSocket after PASV or PORT
 * has chosen the transfer mode. They then stream through sendListing, sendFile and sendStream, or
 * receiveFile and receiveStream. Client file names are cut to their last path part and resolved
 * against the session's user directory, and isInside rejects any canonical path outside it.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.ByteUtils;
import com.zalrelia.FileUtils;
import com.zalrelia.Log;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.io.adapter.TextAdapter;
import com.zalrelia.net.socket.SocketConnection;
import com.zalrelia.session.SessionRoles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * FtpSession.prepare creates one of these for each session whose type starts with
 * "session.server".
 */
public final class FtpServerThread extends FtpThread {

	public FtpServerThread(FtpSession session) {
		super(session);
	}
	
	/**
	 * checks the connection of the session and sets the flux from it.
	 */
	protected final boolean preprocess() {
		// Any failure, including a connector that is not a TextAdapter (ClassCastException), is
		// logged and returns false without calling super.preprocess.
		try {
			TextAdapter adapter = (TextAdapter)session.getConnector();
			Adapter connection = adapter.getAdapter();
			if (connection == null) throw new ConnectionException("connection is null");
			if (!(connection instanceof SocketConnection)) throw new ConnectionException("connection(" + 
					connection.getClass().getName() + ") not supported !");
			// A positive connection rate gives a flux of -1 and any other rate gives 0, replacing
			// any flux set before.
			setFlux(((SocketConnection)connection).getRate() > 0 ? -1 : 0);
			return super.preprocess();
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").preprocess : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").preprocess : " + "unexpected exit !", 36028797287399424L);
			return false;
		}
	}
	
	/**
	 * process ftp request.
	 */
	protected final boolean process() {
		FtpServerThread thread = this;
		try {
			String command;
			// A null line (end of stream) or an empty line ends processing by returning false.
			if ((command = session.readLine()) == null || command.length() <= 0) {
				Log.write("FTPServerThread(" + getName() + ").process : " 
						+ "fail to read line !", 36028797287399424L);
				return false;
			}
			Log.write("FTPServerThread(" + getName() + ").process : " + command, 4503599895805952L);
			// beginCommand restarts the message timeout; every branch that falls through reaches
			// endCommand at the bottom, which restarts the idle timeout.
			session.beginCommand();
			// Keywords are matched with case-sensitive startsWith, so lowercase commands get
			// "command not understood", and a line such as "LISTING" takes the LIST branch.
			if (command.startsWith("ABOR")) {
				session.reply(500, "ABOR: command not supported.");
			} else if (command.startsWith("ACCT")) {
				session.reply(500, "ACCT: command not supported.");
			} else if (command.startsWith("ALLO")) {
				session.reply(500, "ALLO: command not supported.");
			} else if (command.startsWith("APPE")) {
				session.reply(500, "APPE: command not supported.");
			} else if (command.startsWith("CDUP")) {
				// CDUP and CWD report success without changing anything, because every path is
				// resolved against the user directory.
				session.reply(250, "CDUP: locked in current directory.");
			} else if (command.startsWith("CWD")) {
				session.reply(250, "CWD: locked in current directory.");
			} else if (command.startsWith("DELE")) {
				// substring(4) drops the keyword and trim removes the separating space.
				String file = command.substring(4).trim();
				if (file == null || file.length() <= 0) {
					session.reply(500, "DELE: invalid pathname.");
				} else {
					int post;
					// Keeps only the text after the last '/', and only when something follows it:
					// "a/b.txt" becomes "b.txt", while "dir/" stays as it is.
					if ((post = file.lastIndexOf('/')) >= 0 && post + 1 < file.length()) 
						file = file.substring(post + 1);
					File directory;
					if ((directory = session.getUserDirectory()) == null) {
						session.reply(500, "User directory not permitted.");
					} else {
						File f = new File(directory, file);
						// Rejects names such as ".." whose canonical path leaves the user
						// directory.
						if (!isInside(directory, f)) {
							session.reply(500, "DELE: invalid pathname.");
						} else if (!f.exists()) {
							session.reply(550, "DELE: file does not exist.");
						} else if (!f.delete()) {
							session.reply(550, "DELE: could not delete file.");
						} else {
							session.reply(250, "DELE: command successful.");
						}
					}
				}
			} else if (command.startsWith("HELP")) {
				session.reply(500, "HELP: command not supported.");
			} else if (command.startsWith("LIST")) {
				File directory;
				if ((directory = session.getUserDirectory()) == null) {
					session.reply(500, "User directory not permitted.");
				} else {
					// LIST ignores any argument and lists the user directory.
					thread.sendListing(directory.getAbsolutePath());
				}
			} else if (command.startsWith("MODE")) {
				String mode = command.substring(4).trim();
				if (mode == null || mode.length() <= 0) {
					session.reply(500, "MODE: invalid mode-code !");
				} else if (!mode.equalsIgnoreCase("S")) {
					session.reply(500, "MODE: invalid mode.");
				} else {
					session.reply(200, "MODE set.");
				}
			} else if (command.startsWith("MKD")) {
				session.reply(500, "MKD: command not supported.");
			} else if (command.startsWith("NLST")) {
				// The argument only selects "-l", which gives the long listing of sendListing;
				// otherwise the bare names of the user directory are sent, one per line.
				String arg = command.substring(4).trim();
				File directory;
				if ((directory = session.getUserDirectory()) == null) {
					session.reply(500, "User directory not permitted.");
				} else {
					String path = directory.getAbsolutePath();
					if (arg.length() > 0 && arg.equalsIgnoreCase("-l")) {
						thread.sendListing(path);
					} else {
						File dir = new File(path);
						if (dir.isFile()) {
							session.reply(550, "Not a plain directory.");
						} else {
							Socket socket = thread.getDataSocket();
							if (socket == null) {
								session.reply(500, "Fail to establish connection !");
							} else {
								try {
									String[] children = dir.list();
									int count = children == null ? 0 : children.length;
									TransferMode mode = new AsciiTransferMode();
									// The 150 reply goes out after the data stream is created and
									// before any name is written; 226 follows the flush.
									PrintWriter os = new PrintWriter(mode.createOutputStream(socket));
									session.reply(150, "Opening " + mode.getName() + " mode data connection.");
									for (int i = 0; i < count; i++) {
										os.println(children[i]);
										System.out.println("file(" + children[i] + ")");
									}
									os.flush();
									session.reply(226, "Transfer complete.");
									os.close();
									socket.close();
								} catch (ConnectException e) {
									session.reply(425, "Can't open data connection.");
								} catch (Exception e) {
									Log.write("FTPServerThread(" + getName() + ").sendNameList : " + 
											e.getMessage(), 36028797287399424L);
									Log.write("FTPServerThread(" + getName() + ").sendNameList : " + 
											"unexpected exit !", 36028797287399424L);
								}
							}
						}
					}
				}
			} else if (command.startsWith("NOOP")) {
				session.resetEnquire();
				session.reply(200, "NOOP: command successful.");
			} else if (command.startsWith("PASV")) {
				// Any earlier passive listener is closed before a new one is opened; openServer
				// returns a negative value on failure and otherwise the port.
				closeServer();
				int port;
				if ((port=openServer()) < 0) {
					session.reply(500, "PASV: fail to open accepter.");
				} else {
					InetAddress addr = null;
					try {
						addr = InetAddress.getLocalHost();
					} catch (Exception e) {
						session.reply(500, "PASV: fail to get address of local host.");
						// This branch returns before the shared endCommand at the bottom, so it
						// calls endCommand itself.
						session.endCommand();
						return true;
					}
					// The reply lists the first four address bytes and bytes 2 and 3 of the array
					// from ByteUtils.toBytes(port); "& 0x00FF" turns each signed byte into 0..255,
					// so byte -64 prints as 192.
					byte[] address = addr.getAddress();
					byte[] portInBytes = ByteUtils.toBytes(port);
					StringBuffer buffer = new StringBuffer();
					buffer.append("Entering Passive Mode (");
					buffer.append(address[0] & 0x00FF);
					buffer.append(",");
					buffer.append(address[1] & 0x00FF);
					buffer.append(",");
					buffer.append(address[2] & 0x00FF);
					buffer.append(",");
					buffer.append(address[3] & 0x00FF);
					buffer.append(",");
					buffer.append(portInBytes[2] & 0x00FF);
					buffer.append(",");
					buffer.append(portInBytes[3] & 0x00FF);
					buffer.append(").");
					session.reply(227, buffer.toString());
					// PASV sets transfer mode 1; PORT sets mode 0.
					thread.setTransferMode(1);
				}
			} else if (command.startsWith("PORT")) {
				closeServer();
				String arg = command.substring(4).trim();
				StringTokenizer tokenizer = new StringTokenizer(arg, ",");
				// Six comma-separated fields h1,h2,h3,h4,p0,p1 are required; any fields after the
				// sixth are ignored.
				if (tokenizer.countTokens() < 6) {
					session.reply(500, "PORT: no host-port !");
				} else {
					String h1 = (String)tokenizer.nextElement();
					String h2 = (String)tokenizer.nextElement();
					String h3 = (String)tokenizer.nextElement();
					String h4 = (String)tokenizer.nextElement();
					// A non-numeric port field throws NumberFormatException, which reaches the
					// outer catch and ends processing with false.
					int p0 = Integer.parseInt((String)tokenizer.nextElement());
					int p1 = Integer.parseInt((String)tokenizer.nextElement());
					// The host is rebuilt as text from the four fields, so the check below
					// compares strings with equals.
					String host = h1 + "." + h2 + "." + h3 + "." + h4;
					// The data connection goes only to the host of the control connection.
					if (!host.equals(((SocketConnection)((TextAdapter)session.getConnector()).getAdapter()).getRemote())) {
						session.reply(500, "PORT: host is not the client's.");
					} else {
						// The port is p0*256+p1: fields 4,1 give (4<<8)|1 = 1025.
						thread.port = (p0 << 8) | p1;
						thread.host = host;
						thread.setTransferMode(0);
						session.reply(200, "PORT: command successful.");
					}
				}
			} else if (command.startsWith("PWD")) {
				// The user directory is shown to the client as the root "/".
				session.reply(257, "\"/\" is current directory.");
			} else if (command.startsWith("QUIT")) {
				// QUIT replies 221, closes any passive listener and returns false, so no further
				// commands are read and endCommand is skipped.
				session.reply(221, "Goodbye.");
				closeServer();
				session.setConnected(true);
				return false;
			} else if (command.startsWith("REIN")) {
				session.reply(500, "REIN: command not supported.");
			} else if (command.startsWith("REST")) {
				session.reply(500, "REST: command not supported.");
			} else if (command.startsWith("RETR")) {
				String arg = command.substring(4).trim();
				if (!SessionRoles.isWriterType(session.getType())) {
					session.reply(500, "RETR not permitted.");
				} else if (arg == null || arg.length() <= 0) {
					session.reply(500, "RETR: invalid path name !");
				} else {
					int post;
					// Strips on File.separatorChar rather than '/'; if the separator is the last
					// character the name becomes empty, arg equals root, and isInside fails
					// because root's canonical path lacks the trailing separator.
					if ((post = arg.lastIndexOf(File.separatorChar)) >= 0) 
						arg = arg.substring(post + 1);
					// getUserDirectory is joined as a string, so root ends with the separator and
					// arg lands inside it.
					String root = session.getUserDirectory() + File.separator;
					arg = root + arg;
					if (!isInside(new File(root), new File(arg))) {
						session.reply(500, "RETR: invalid path name !");
					} else if (!thread.sendFile(arg)) {
						session.reply(500, "RETR: fail to send file.");
					}
				}
			} else if (command.startsWith("RMD")) {
				session.reply(500, "RMD: command not supported.");
			} else if (command.startsWith("RNFR")) {
				session.reply(500, "RNFR: command not supported.");
			} else if (command.startsWith("RNTO")) {
				session.reply(500, "RNTO: command not supported.");
			} else if (command.startsWith("SITE")) {
				session.reply(500, "SITE: command not supported.");
			} else if (command.startsWith("SMNT")) {
				session.reply(500, "SMNT: command not supported.");
			} else if (command.startsWith("STAT")) {
				session.reply(500, "STAT: command not supported.");
			} else if (command.startsWith("STOR")) {
				String path = command.substring(4).trim();
				if (!SessionRoles.isReaderType(session.getType())) {
					session.reply(500, "STOR not permitted.");
				} else {
					int post;
					// Same last-part rule as DELE.
					if ((post = path.lastIndexOf('/')) >= 0 && post + 1 < path.length()) 
						path = path.substring(post + 1);
					File dir;
					if ((dir = session.getUserDirectory()) == null) {
						session.reply(500, "User directory not permitted.");
					} else {
						String file = dir + File.separator + path;
						// An empty argument leaves file as the directory plus a separator, whose
						// canonical path is the directory itself, so isInside fails and 553 is
						// sent.
						if (!isInside(dir, new File(file))) {
							session.reply(553, "STOR: invalid path name !");
						} else if (!thread.receiveFile(file)) {
							session.reply(500, "STOR: fail to receive file !");
						} else {
							// The transfer replies come from receiveStream; only the log entry is
							// written here.
							Log.write("FTPServer(" + thread.getName() + ").stor : " 
									+ "file(" + file + ") was stored !", 4503599895805952L);
						}
					}
				}
			} else if (command.startsWith("STOU")) {
				session.reply(500, "STOU: command not supported.");
			} else if (command.startsWith("STRU")) {
				String mode = command.substring(4).trim();
				if (mode == null || mode.length() <= 0) {
					session.reply(500, "STRU: invalid structrue-code !");
				} else if (!mode.equalsIgnoreCase("F")) {
					session.reply(500, "STRU: invalid structure-code.");
				} else {
					session.reply(200, "STRU set.");
				}
			} else if (command.startsWith("SYST")) {
				session.reply(215, "SYST: simple ftp server (written by dev_author@vendor.example).");
			} else if (command.startsWith("TYPE")) {
				String type = command.substring(4).trim();
				if (type == null || type.length() <= 0) {
					session.reply(500, "TYPE: no type-code !");
				} else {
					// Only the first character is passed on: "A N" sets 'A', and any character
					// gets reply 200.
					char typeChar = type.charAt(0);
					thread.setTransferType(typeChar);
					session.reply(200, "Type set.");
				}
			} else {
				// Any line matching no keyword gets 500 and still reaches endCommand.
				session.reply(500, "command not understood.");
			}
			session.endCommand();
			return true;
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").process : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").process : " + "unexpected exit !", 36028797287399424L);
			return false;
		}
	}
	
	/**
	 * @return <code>true</code> if the file lies below the base directory, <code>false</code> otherwise
	 */
	private static boolean isInside(File base, File file) throws IOException {
		// Both paths are made canonical, resolving "." and "..", and the base gets a trailing
		// separator so that "/srv/user" does not accept "/srv/user2/x".
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * sends file list to ftp client.
	 */
	private void sendListing(String pathName) throws ConnectionException, IOException {
		// Follows the same data path as NLST but writes each entry through FileUtils.printEntry.
		File dir = new File(pathName);
		if (dir.isFile()) {
			session.reply(550, "Not a plain directory.");
			return;
		}
		Socket socket = getDataSocket();
		if (socket == null) {
			session.reply(500, "Fail to establish connection !");
			return;
		}
		try {
			// list() returns null for a missing or unreadable directory, which is sent as zero
			// entries.
			String[] children = dir.list();
			int count = children == null ? 0 : children.length;
			TransferMode mode = new AsciiTransferMode();
			PrintWriter os = new PrintWriter(mode.createOutputStream(socket));
			session.reply(150, "Opening " + mode.getName() + " mode data connection.");
			for (int i = 0; i < count; i++) {
				String file = children[i];
				File f = new File(dir, file);
				FileUtils.printEntry(f, os);
			}
			os.flush();
			session.reply(226, "Transfer complete.");
			os.close();
			socket.close();
		} catch (ConnectException e) {
			session.reply(425, "Can't open data connection.");
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").sendList : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").sendList : " + "unexpected exit !", 36028797287399424L);
		} finally {
			// Runs on every exit path, and closing a Socket that is already closed has no effect.
			try { socket.close(); } catch (IOException e) { }
		}
	}

	/**
	 * receive a file from an ftp client.
	 * 
	 * @return <code>true</code> if we succeeded, <code>false</code> otherwise
	 */
	private boolean receiveFile(String path) throws ConnectionException, IOException {
		try {
			File file;
			// An existing file is never overwritten; the client gets 550 instead.
			if ((file = new File(path)).exists()) {
				session.reply(550, "File exists in that location.");
			} else {
				// The file is created before the data connection is opened, and the stream is
				// closed in finally whatever receiveStream returns.
				FileOutputStream os = new FileOutputStream(file);
				try {
					return receiveStream(os);
				} finally {
					os.close();
				}
			}
		} catch (ConnectException e) {
			session.reply(425, "Can't open data connection.");
		} catch (IOException e) {
			session.reply(550, "Can't write to file.");
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").receiveFile : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").receiveFile : " + "unexpected exit !", 36028797287399424L);
		}
		return false;
	}

	/**
	 * receive a stream from an ftp client.
	 * 
	 * @return <code>true</code> if we succeeded, <code>false</code> otherwise
	 */
	private boolean receiveStream(OutputStream os) throws ConnectionException, IOException {
		// On a null socket the reply is sent here and false is returned without touching os.
		Socket socket = getDataSocket();
		if (socket == null) {
			session.reply(500, "Fail to establish connection !");
			return false;
		}
		try {
			// copy the data into the stream
			session.reply(150, "Opening " + streamProvider.getName() + " mode data connection.");
			streamCopier.copyFromSocket(socket, os, streamProvider);
			session.reply(226, "Transfer complete !");
			socket.close();
			return true;
		} catch (IOException e) {
			session.reply(550, "Can't write to file.");
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").receiveFile : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").receiveFile : " + "unexpected exit !", 36028797287399424L);
		} finally {
			try { socket.close(); } catch (IOException e) { }
		}
		return false;
	}

	/**
	 * send stream.
	 * 
	 * @return <code>true</code> if we succeeded, <code>false</code> otherwise
	 */
	private boolean sendStream(InputStream is) throws ConnectionException, IOException {
		// Mirrors receiveStream in the other direction, copying is to the socket with the same
		// provider.
		Socket socket = getDataSocket();
		if (socket == null) {
			session.reply(500, "Fail to establish connection !");
			return false;
		}
		try {
			session.reply(150, "Opening " + streamProvider.getName() + " mode data connection.");
			streamCopier.copyToSocket(is, socket, streamProvider);
			session.reply(226, "Transfer complete.");
			socket.close();
			return true;
		} catch (IOException e) {
			// An IOException during the copy is answered with 553.
			session.reply(553, "Not a regular file.");
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").sendFile : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").sendFile : " + "unexpected exit !", 36028797287399424L);
		} finally {
			try { socket.close(); } catch (IOException e) { }
		}
		return false;
	}

	/**
	 * send file to ftp client.
	 * 
	 * @return <code>true</code> if we succeeded, <code>false</code> otherwise
	 */
	private boolean sendFile(String path) throws ConnectionException, IOException {
		try {
			File file;
			// isFile is false both for missing paths and for directories, and both get 550.
			if (!(file = new File(path)).isFile()) {
				session.reply(550, "Not a plain file.");
			} else {
				FileInputStream is = new FileInputStream(file);
				try {
					return sendStream(is);
				} finally {
					is.close();
				}
			}
		} catch (FileNotFoundException e) {
			// Thrown by the FileInputStream constructor when the file cannot be opened; it is
			// caught before the general IOException handler.
			session.reply(550, "No such file.");
		} catch (ConnectException e) {
			session.reply(425, "Can't open data connection.");
		} catch (IOException e) {
			session.reply(553, "Not a regular file.");
		} catch (Exception e) {
			Log.write("FTPServerThread(" + getName() + ").sendFile : " + e.getMessage(), 36028797287399424L);
			Log.write("FTPServerThread(" + getName() + ").sendFile : " + "unexpected exit !", 36028797287399424L);
		}
		return false;
	}
	
}
