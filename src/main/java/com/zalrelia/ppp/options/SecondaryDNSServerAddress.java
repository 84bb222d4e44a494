/*
 * IPAddressOption under code 131 that reuses the inherited address encoding and dumps under its
 * own name.
 */
package com.zalrelia.ppp.options;

import java.io.PrintWriter;

public final class SecondaryDNSServerAddress extends IPAddressOption {
	public SecondaryDNSServerAddress() {
		super(131);
	}
	
	public SecondaryDNSServerAddress(Option option) {
		super(option);
	}
	
	public final void dump(PrintWriter out) {
		super.dumpNamed("SecondaryDNSServerAddress",out);
	}
}
