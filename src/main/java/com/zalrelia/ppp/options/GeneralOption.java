/*
 * Fallback option that keeps its whole body as opaque bytes, so an option with no dedicated class
 * can still be decoded, re-encoded unchanged and dumped in hex.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class GeneralOption extends Option {
	private byte[] data;
	
	/**
	 * Leaves the code to the no-arg constructor of Option.
	 */
	public GeneralOption() {
	}
	
	public GeneralOption(Option option) {
		super(option);
	}
	
	public final void finalize() {
		data = null;
	}
	
	public final void encode() throws PacketException {
		// Nothing is written for a null or empty body.
		if(data != null && data.length > 0)
			writeBytes(data);
	}
	
	public final void decode() throws PacketException {
		data = readBytes();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("GeneralOption.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tdata = 0x").append(Hex.toHex(data)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
