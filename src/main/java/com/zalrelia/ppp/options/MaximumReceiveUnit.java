/*
 * LCP option with code 1 that carries the receive unit size as an unsigned 16-bit value, which
 * encode writes, decode reads and dump prints in decimal.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * <p>Maximum Receive Unit option</p>
 * The default value for the Maximum Receive Unit option is 1500 octets.
 */
public final class MaximumReceiveUnit extends LCPOption {
	public int mru;
	
	public MaximumReceiveUnit() {
		super(1);
		this.mru = 1500;
	}
	
	public MaximumReceiveUnit(int mru) {
		super(1);
		this.mru = mru;
	}
	
	/**
	 * mru stays 0 here, not 1500, until decode reads the actual value.
	 */
	public MaximumReceiveUnit(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		writeShort(this.mru);
	}
	
	public final void decode() throws PacketException {
		// Masking turns a short read as 0xFFFF into 65535 instead of -1.
		mru = readShort() & 0xFFFF;
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("MaximumReceiveUnit.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tmru = ").append(this.mru).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
