package com.zalrelia.io.ascii;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text in the network ASCII form: a CRLF line end comes out as LF; a CR not followed by LF
 * is kept.
 */
public final class AsciiInputStream extends FilterInputStream {
	/** a byte read ahead after a CR, -2 when none. */
	private int next = -2;

	public AsciiInputStream(InputStream in) {
		super(in);
	}

	public final int read() throws IOException {
		int b;
		if (next != -2) {
			b = next;
			next = -2;
		} else
			b = in.read();
		if (b == '\r') {
			int c = in.read();
			if (c == '\n')
				return c;
			next = c;
		}
		return b;
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		int count = 0;
		while (count < length) {
			// stops at the end of the stream, or once nothing more is waiting after a first byte
			if (count > 0 && next == -2 && in.available() <= 0)
				break;
			int b = read();
			if (b < 0)
				break;
			buffer[offset + count++] = (byte) b;
		}
		return (count == 0 && length > 0) ? -1 : count;
	}

	public final boolean markSupported() {
		return false;
	}
}
