/*
 * Turns one XML data file into a parsed root element and passes it through two overridable hooks
 * in turn: processTag for the content, then processResponse for the reply. Both hooks succeed by
 * default. doProcess is the single entry point; it stops at the first failing step, logs the
 * thread and file name, and returns false, so processResponse runs only after processTag returned
 * true. The response directory given to setResponseDirectory is kept for subclasses; this class
 * only stores and clears it.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.soap.XmlDocument;

import java.io.File;
import java.nio.file.Files;

/**
 * Parlay FTP协议客户端工作线程。
 * 子类可重写以下消息处理接口:
 * 1> processTag用来处理数据文件的内容;
 * 2> processResponse用来对操作的应答进行处理。
 */
public class ClientThread extends SessionThread {
	/**
	 * Directory for response files; null until setResponseDirectory is called, and set back to
	 * null in finalize.
	 */
	protected String responseDirectory;

	/**
	 * 构造函数。
	 * 
	 * @param session
	 *            所运行的会话。
	 */
	public ClientThread(final FtpSession session) {
		super(session);
	}

	/**
	 * Releases the response directory reference after the parent's cleanup has run.
	 */
	public void finalize() {
		super.finalize();
		this.responseDirectory = null;
	}

	/**
	 * 设定存放应答消息文件的目录。
	 * 
	 * @param responseDirectory
	 *            存放应答文件的目录名。
	 */
	public final void setResponseDirectory(final String responseDirectory) {
		this.responseDirectory = responseDirectory;
	}

	/**
	 * 留待子类实现的内容处理接口。
	 * 
	 * @param tag
	 *            数据文件的内容标段。
	 * @return 如果处理成功则返回true否则返回false。
	 */
	protected boolean processTag(final Config tag) {
		// The default accepts every tag, so doProcess goes on to processResponse unless a subclass
		// returns false here.
		return true;
	}

	/**
	 * 留待子类实现的应答处理接口。
	 * 
	 * @param file
	 *            要处理的文件。
	 * @param tag
	 *            数据文件的内容标段。
	 * @return 如果处理成功则返回true否则返回false。
	 */
	protected boolean processResponse(final File file, final Config tag) {
		return true;
	}

	/*
	 * 读取XML数据文件，并依次进行内容处理和应答处理。
	 */
	protected final boolean doProcess(final File file) {
		try {
			// A path that is not a regular file, such as a directory, is rejected before anything
			// is read.
			if (!file.isFile()) {
				Logger.log("ParlayFTPClientThread("
					+ getName()
					+ ").doProcess : invalid file("
					+ file.getName()
					+ ") !", 36028797287399424L);
				return false;
			}
			if (!file.exists()) {
				Logger.log("ParlayFTPClientThread("
					+ getName()
					+ ").doProcess : file("
					+ file.getName()
					+ ") does not exist !", 36028797287399424L);
				return false;
			}
			XmlDocument document = new XmlDocument();
			// The whole file is read into memory and parsed at once. An I/O error from the read
			// goes to the catch block below, while a parse failure shows up as load returning
			// false.
			if (!document.load(Files.readAllBytes(file.toPath()))) {
				Logger.log("ParlayFTPClientThread("
					+ getName()
					+ ").doProcess : fail to load file("
					+ file.getName()
					+ ") !", 36028797287399424L);
				return false;
			}
			// The root element is what both hooks receive, so a document without one stops here.
			Config tag = document.getRoot();
			if (tag == null) {
				Logger.log("ParlayFTPClientThread("
					+ getName()
					+ ").doProcess : fail to get tag from file("
					+ file.getName()
					+ ") !", 36028797287399424L);
				return false;
			}
			if (!processTag(tag)) {
				Logger.log("ParlayFTPClientThread("
					+ getName()
					+ ").doProcess : fail to process tag from file("	
					+ file.getName()
					+ ") !", 36028797287399424L);
				return false;
			}
			// Runs only after processTag succeeded, and gets the file itself as well as its parsed
			// root.
			if (!processResponse(file, tag)) {
				Logger.log("ParlayFTPClientThread("
					+ getName()
					+ ").doProcess : fail to process response of file("	
					+ file.getName()
					+ ") !", 36028797287399424L);
				return false;
			}
			return true;
		}
		catch (Exception ex) {
			// Any exception, including one thrown by a subclass hook, is logged with its message
			// and turned into false, so callers only ever see the boolean.
			Logger.log("ParlayFTPClientThread(" + getName() + ").doProcess : " + ex.getMessage(), 36028797287399424L);
			Logger.log("ParlayFTPClientThread(" + getName() + ").doProcess : unexpected exit !", 36028797287399424L);
		}
		return false;
	}
}
