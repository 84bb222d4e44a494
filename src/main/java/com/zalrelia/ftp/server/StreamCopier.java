package com.zalrelia.ftp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 在数据流和套接字之间复制数据。
 * 按指定的传输模式将输入流中的数据写入套接字，
 * 或将套接字中的数据写入某个输出流。
 */
public final class StreamCopier {
	/**
	 * Both copy methods share one buffer, so one instance must not run two copies at once.
	 */
	private byte[] buffer;

	/**
	 * 构造函数。
	 */
	public StreamCopier() {
		this.buffer = new byte[1024];
	}
	
	public final void finalize() {
		this.buffer = null;
	}

	/**
	 * 按指定的传输模式将输入流中的数据写入套接字。
	 * 
	 * @param in
	 *            数据输入流。
	 * @param socket
	 *            套接字。
	 * @param mode
	 *            传输模式引用。
	 * @exception IOException
	 *                当I/O有错时。
	 */
	public final void copyToSocket(final InputStream in, final Socket socket, final TransferMode mode)
			throws IOException {
		OutputStream out = mode.createOutputStream(socket);
		int bytesRead;
		// The loop ends at end of stream, when read returns -1.
		while ((bytesRead = in.read(this.buffer)) > 0) {
			out.write(this.buffer, 0, bytesRead);
		}
		// Only the stream created by the mode is closed. The input stream is left for the caller
		// to close.
		out.close();
	}

	/**
	 * 按指定的传输模式将套接字中的数据写入某输出流。
	 * 
	 * @param socket
	 *            套接字。
	 * @param out
	 *            数据输出流。
	 * @param mode
	 *            传输模式引用。
	 * @exception IOException
	 *                当I/O有错时。
	 */
	public final void copyFromSocket(final Socket socket, final OutputStream out, final TransferMode mode)
			throws IOException {
		InputStream in = mode.createInputStream(socket);
		int bytesRead;
		while ((bytesRead = in.read(this.buffer, 0, 1024)) > 0) {
			out.write(this.buffer, 0, bytesRead);
		}
		// Only the mode's input stream is closed. The output stream stays open for the caller.
		in.close();
	}
}
