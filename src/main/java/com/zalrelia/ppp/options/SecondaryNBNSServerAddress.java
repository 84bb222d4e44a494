/*
 * IPAddressOption under code 132 that shares the inherited int address encoding and prints under
 * its own class name.
 */
package com.zalrelia.ppp.options;

import java.io.PrintWriter;

public final class SecondaryNBNSServerAddress extends IPAddressOption {	
	public SecondaryNBNSServerAddress() {
		super(132);
	}
	
	public SecondaryNBNSServerAddress(Option option) {
		super(option);
	}
	
	public final void dump(PrintWriter out) {
		super.dumpNamed("SecondaryNBNSServerAddress",out);
	}
}
