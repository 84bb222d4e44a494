/*
 * Encodes, decodes and prints LCP option 9 as a single unsigned byte of alternative bits. Its only
 * constructor takes an existing Option, so options gets its value from decode.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * LCP option 9: one byte of FCS alternative bits (1 null FCS, 2 CCITT 16-bit, 4 CCITT 32-bit).
 */
public final class FcsAlternatives extends LCPOption {
	private int options;

	public FcsAlternatives(Option option) {
		super(option);
	}

	public final void encode() throws PacketException {
		writeByte(options);
	}

	public final void decode() throws PacketException {
		// Read unsigned so that a set top bit stays within 0..255; dump casts back to byte only
		// for hex display.
		options = readUnsignedByte();
	}

	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("FcsAlternatives.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\toptions = 0x").append(Hex.toHex((byte)options)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
