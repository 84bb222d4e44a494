/*
 * LCP option with code 10 whose body is one byte, the maximum, which encode writes, decode reads
 * and dump prints in decimal.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class SelfDescribingPad extends LCPOption {
	private int maximum;
	
	public SelfDescribingPad() {
		super(10);
	}
	
	public SelfDescribingPad(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		// Only the low eight bits of maximum go out, so a value of 300 would be written as 44.
		writeByte((byte)this.maximum);
	}
	
	public final void decode() throws PacketException {
		maximum = readByte();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("SelfDescribingPad.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tmaximum = ").append(this.maximum).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
