/*
 * Represents LCP option 8, which has no data; it is built with its code or from an existing
 * Option.
 */
package com.zalrelia.ppp.options;

import java.io.PrintWriter;

/**
 * LCP option 8 (address-and-control-field compression). It has no body.
 */
public final class AddressControlCompression extends LCPOption {

	public AddressControlCompression() {
		super(8);
	}

	public AddressControlCompression(Option option) {
		super(option);
	}

	public final void dump(PrintWriter out) {
		out.println("AddressControlCompression.dump : no parameters !");
	}
}
