/*
 * Holds one 32-bit control character map as an LCP option with code 2, written by encode and read
 * back by decode as a single int.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class AsyncControlCharacterMap extends LCPOption {
	/**
	 * Public and mutable, so encode sends whatever value the field holds at the moment it runs.
	 */
	public int accm;
	
	public AsyncControlCharacterMap() {
		super(2);
		// -1 sets all 32 bits, so the default map prints as 0xFFFFFFFF in dump.
		this.accm = -1;
	}
	
	public AsyncControlCharacterMap(int accm) {
		super(2);
		this.accm = accm;
	}
	
	/**
	 * accm stays 0 here until decode fills it from the option body.
	 */
	public AsyncControlCharacterMap(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		writeInt(accm);
	}
	
	public final void decode() throws PacketException {
		this.accm = readInt();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("AsyncControlCharacterMap.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\taccm = 0x").append(com.zalrelia.Hex.toHex(accm)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
