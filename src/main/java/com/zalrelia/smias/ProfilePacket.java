package com.zalrelia.smias;

import java.io.PrintWriter;

/**
 * SMIAS
 * active test
 * 
 */

public final class ProfilePacket extends ResponsePacket {
	/**
	 * basic constructor of SMIASActiveTest
	 * 
	 */
	public ProfilePacket() {
		// Command id 8, status 0. No constructor here takes another status.
		super(8, 0);
	}
	
	/**
	 * constructor of SMIASActiveTest
	 * 
	 */
	public ProfilePacket(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * encode specific parameters of SMIASActiveTest packet
	 * 
	 */
	public final void encodeBody() {}
	
	/**
	 * decode specific parameters of SMIASActiveTest packet
	 * 
	 */
	public final void decodeBody() {}

	/**
	 * dump out the specific parameters of SMIASActiveTest
	 */
	public final void dump(PrintWriter pw) {
		pw.println("SMIASActiveTest.dump : no parameters !");
	}
}
