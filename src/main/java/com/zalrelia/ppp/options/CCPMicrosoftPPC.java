/*
 * Represents the CCP option with code 18, whose body is a single int of supported bits that encode
 * writes, decode reads and dump prints in hex.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class CCPMicrosoftPPC extends CCPOptionPacket {
	/**
	 * There is no setter, so an instance from the no-arg constructor encodes 0 unless decode ran
	 * first.
	 */
	private int supportedBits;
	
	public CCPMicrosoftPPC() {
		super(18);
	}
	
	public CCPMicrosoftPPC(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		writeInt(this.supportedBits);
	}
	
	public final void decode() throws PacketException {
		this.supportedBits = readInt();
	}
	
	public final void dump(PrintWriter out) {
			StringBuffer output = new StringBuffer();
			output.append("CCPMicrosoftPPC.dump : show parameters !").append(Constants.NEWLINE);
			output.append("\tsupportedBits = 0x").append(Hex.toHex(this.supportedBits)).append(Constants.NEWLINE);
			out.print(output.toString());
	}
}
