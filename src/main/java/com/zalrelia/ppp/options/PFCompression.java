/*
 * LCP option with code 7 and no body fields; it defines no encode or decode of its own, only a
 * dump.
 */
package com.zalrelia.ppp.options;

import java.io.PrintWriter;

public final class PFCompression extends LCPOption {
	
	public PFCompression() {
		super(7);
	}
	
	public PFCompression(Option option) {
		super(option);
	}
	
	public final void dump(PrintWriter out) {
		out.println("PFCompression.dump : no parameters !");
	}
}
