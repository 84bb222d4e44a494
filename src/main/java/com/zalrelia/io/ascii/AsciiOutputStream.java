package com.zalrelia.io.ascii;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes text in the network ASCII form: every line end (LF, or CRLF already given) goes out as
 * CRLF.
 */
public final class AsciiOutputStream extends FilterOutputStream {
	/** the last byte written, to keep a CRLF from becoming CRCRLF. */
	private int last = -1;

	public AsciiOutputStream(OutputStream out) {
		super(out);
	}

	public final void write(int b) throws IOException {
		if (b == '\n' && last != '\r')
			out.write('\r');
		out.write(b);
		last = b;
	}
}
