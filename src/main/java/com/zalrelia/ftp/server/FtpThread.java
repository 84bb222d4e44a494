/*
 * Base thread for FTP sessions that opens the data connection in one of two ways: actively, by
 * connecting out to host and port, or passively, by accepting on a listening socket created by
 * openServer. transferMode picks the path in getDataSocket: 0 means active and 1 means passive,
 * and any other value returns null. For the passive path openServer must run first, because
 * getDataSocket returns null while no server socket exists. setTransferType swaps the TransferMode
 * used with the StreamCopier between ASCII and binary; it starts as ASCII.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.WorkerThread;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * FTP协议会话线程基类。
 * 提供ActFTP/PasvFTP两种模式下数据通道的建立。
 */
public class FtpThread extends WorkerThread {
	protected FtpSession session;
	/**
	 * Peer address for active mode, set by subclasses and checked only when getDataSocket connects
	 * out.
	 */
	protected String host;
	/**
	 * Stays 0 until a subclass sets it, and getDataSocket refuses that value.
	 */
	protected int port;
	private ServerSocket serverSocket;
	/** ActFTP为0；PasvFTP为1。*/
	private int transferMode = 0;
	protected StreamCopier streamCopier;
	protected TransferMode streamProvider;

	/**
	 * 构造函数。
	 * 
	 * @param session
	 *            所属的会话。
	 */
	public FtpThread(final FtpSession session) {
		this.session = session;
		this.streamCopier = new StreamCopier();
		this.streamProvider = new AsciiTransferMode();
	}
	
	public void finalize() {
		super.finalize();
		this.session = null;
		this.host = null;
		this.serverSocket = null;
		this.streamCopier = null;
		this.streamProvider = null;
	}

	/**
	 * There is no range check here; getDataSocket logs and returns null for any mode other than 0
	 * or 1.
	 */
	protected final void setTransferMode(int mode) {
		this.transferMode = mode;
	}
	
	/**
	 * 'A' or 'I', in either case, picks ASCII or binary; any other character leaves the current
	 * provider unchanged.
	 */
	protected final void setTransferType(char type) {
		if ((type == 'A') || (type == 'a'))
			this.streamProvider = new AsciiTransferMode();
		else if ((type == 'I') || (type == 'i'))
			this.streamProvider = new BinaryTransferMode();
	}
	
	protected final int openServer() {
		try {
			// Port 0 lets the system choose a free port, which is returned so it can be announced
			// to the peer. accept then waits at most 5000 ms, and after that getDataSocket catches
			// the timeout and returns null.
			this.serverSocket = new ServerSocket(0);
			this.serverSocket.setSoTimeout(5000);
			return this.serverSocket.getLocalPort();
		}
		catch (Exception ex) {
			Logger.log("FTPSessionThread(" + getName() + ").open : " + ex.getMessage(), 36028797287399424L);
			Logger.log("FTPSessionThread(" + getName() + ").open : unexpected exit !", 36028797287399424L);
		}
		// -1 means no listening socket could be opened.
		return -1;
	}
	
	protected final void closeServer() {
		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
				// Set to null so a second close does nothing and getDataSocket reports the passive
				// server as missing.
				this.serverSocket = null;
			}
		}
		catch (Exception ex) {
			Logger.log("FTPSessionThread(" + getName() + ").close : " + ex.getMessage(), 36028797287399424L);
			Logger.log("FTPSessionThread(" + getName() + ").close : unexpected exit !", 36028797287399424L);
		}
	}
	
	protected final Socket getDataSocket() {
		Socket socket = null;
		try {
			// 根据模式生成数据TCP通道。
			if (this.transferMode == 0) { // for ActiveFTPChannel.
				// Accepts ports 1 through 65534. For example, 21 passes, while 0 and 65535 are
				// refused.
				if ((this.port > 0) && (this.port < 65535))
					socket = new Socket(this.host, this.port);
				else {
					Logger.log("FTPSessionThread(" + getName() + ").getSocket : no port specifeid !", 36028797287399424L);
					return null;
				}
			}
			else if (this.transferMode == 1) { // for PassiveFTPChannel.
				if (this.serverSocket == null) {
					Logger.log("FTPSessionThread(" + getName() + ").getSocket : server not specifeid !", 36028797287399424L);
					return null;
				}
				else
					socket = this.serverSocket.accept();
			}
			else {
				Logger.log("FTPSessionThread(" + getName() + ").getSocket : invalid ftp mode. !", 36028797287399424L);
				return null;
			}
		}
		catch (Exception ex) {
			Logger.log("FTPSessionThread(" + getName() + ").getSocket : " + ex.getMessage(), 36028797287399424L);
			Logger.log("FTPSessionThread(" + getName() + ").getSocket : unexpected exit !", 36028797287399424L);
			// Any failure to connect or accept, including an accept timeout, gives null rather
			// than an exception.
			socket = null;
		}
		return socket;
	}
	
	public final void shutdown() {
		super.shutdown();
		// Closing the listening socket also makes a pending accept throw, which releases a thread
		// blocked in getDataSocket.
		closeServer();
	}
}
