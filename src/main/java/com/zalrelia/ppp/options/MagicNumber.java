/*
 * LCP option with code 5 that holds one int magic number, which encode writes, decode reads back
 * and dump prints in hex.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class MagicNumber extends LCPOption {
	/**
	 * There is no setter, so an instance from the no-arg constructor encodes 0 unless decode ran
	 * first.
	 */
	private int magicNumber;
	
	public MagicNumber() {
		super(5);
	}
	
	public MagicNumber(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		writeInt(this.magicNumber);
	}
	
	public final void decode() throws PacketException {
		this.magicNumber = readInt();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("MagicNumber.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tmagic_number = 0x").append(com.zalrelia.Hex.toHex(this.magicNumber)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
