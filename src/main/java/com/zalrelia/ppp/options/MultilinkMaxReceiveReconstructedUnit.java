/*
 * LCP option with code 17 that holds the maximum reconstructed receive unit as an unsigned 16-bit
 * value, which encode writes and decode reads.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class MultilinkMaxReceiveReconstructedUnit extends LCPOption {
	private int mrru;
	
	public MultilinkMaxReceiveReconstructedUnit() {
		super(17);
	}
	
	public MultilinkMaxReceiveReconstructedUnit(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		writeShort(this.mrru);
	}
	
	public final void decode() throws PacketException {
		// The mask keeps mrru in 0 to 65535 whatever the sign of the short that was read.
		this.mrru = readShort() & 0xFFFF;
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("MultilinkMaxReceiveReconstructedUnit.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tmrru = ").append(this.mrru).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
