/*
 * Callback option with code 2 that inherits all encoding and validation and only supplies its own
 * name to dumpNamed.
 */
package com.zalrelia.ppp.options;

import java.io.PrintWriter;

public final class CallbackUserSpecifiableNumber extends CallbackOptionPacket {
	
	public CallbackUserSpecifiableNumber() {
		super(2);
	}
	
	public CallbackUserSpecifiableNumber(Option option) {
		super(option);
	}
	
	public final void dump(PrintWriter out) {
		dumpNamed("CallbackUserSpecifiableNumber",out);
	}
}
