package com.zalrelia.smias;

import java.io.PrintWriter;

/**
 * SMIAS
 * cgc_terminate
 * 
 */

public final class LogoutRequestPacket extends ResponsePacket {
	/**
	 * basic constructor of SMIASTerminate
	 * 
	 */
	public LogoutRequestPacket() {
		// Command id 2, status 0. There is no constructor for another status.
		super(2, 0);
	}
	
	/**
	 * 2nd constructor of SMIASTerminate
	 * 
	 */
	public LogoutRequestPacket(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * encode specific parameters of SMIASTerminate packet
	 * 
	 */
	public final void encodeBody() {}
	
	/**
	 * decode specific parameters of SMIASTerminate packet
	 * 
	 */
	public final void decodeBody() {}

	/**
	 * dump out the specific parameters of SMIASTerminate
	 */
	public final void dump(PrintWriter pw) {
		pw.println("SMIASTerminate.dump : no parameters !");
	}
}
