package com.zalrelia.ppp.options;

import java.io.PrintWriter;

/**
 * IPCP option 130, reusing the 4-byte address body of IPAddressOption.
 */
public final class PrimaryNBNSServerAddress extends IPAddressOption {
	public PrimaryNBNSServerAddress(Option option) {
		super(option);
	}

	public final void dump(PrintWriter out) {
		super.dumpNamed("PrimaryNBNSServerAddress",out);
	}
}
