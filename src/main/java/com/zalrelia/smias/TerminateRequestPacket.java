package com.zalrelia.smias;

import java.io.PrintWriter;

/**
 * SMIAS
 * terminate response
 * 
 */

public final class TerminateRequestPacket extends ResponsePacket {
	/**
	 * basic constructor of SMIASTerminateResponse
	 * 
	 */
	public TerminateRequestPacket() {
		// Command id -2147483646 with status 0.
		super(-2147483646, 0);
	}
	
	/**
	 * 2nd constructor of SMIASTerminateResponse
	 * 
	 * @param commandStatus command status
	 */
	public TerminateRequestPacket(int commandStatus) {
		super(-2147483646, commandStatus);
	}
	
	/**
	 * constructor of SMIASTerminateResponse
	 * 
	 */
	public TerminateRequestPacket(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * encode specific parameters of SMIASTerminateResponse packet
	 * 
	 */
	public final void encodeBody() {}
	
	/**
	 * decode specific parameters of SMIASTerminateResponse packet
	 * 
	 */
	public final void decodeBody() {}

	/**
	 * dump out the specific parameters of SMIASTerminateResponse
	 */
	public final void dump(PrintWriter pw) {
		pw.println("SMIASTerminateResponse.dump : no parameters !");
	}
}
