/*
 * IPAddressOption under code 129; it inherits the int address layout and changes only the name
 * that dump prints.
 */
package com.zalrelia.ppp.options;

import java.io.PrintWriter;

public final class PrimaryDNSServerAddress extends IPAddressOption {
	public PrimaryDNSServerAddress() {
		super(129);
	}
	
	public PrimaryDNSServerAddress(Option option) {
		super(option);
	}
	
	public final void dump(PrintWriter out) {
		super.dumpNamed("PrimaryDNSServerAddress",out);
	}
}
