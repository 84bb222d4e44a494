/*
 * Carries a CCP compression option whose body is kept as raw bytes with no field parsing; decode
 * stores them and encode writes them back unchanged.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class CCPCompressionType extends CCPOptionPacket {
	private byte[] values;
	
	/**
	 * This is the only constructor, so the option code always comes from an existing option.
	 */
	public CCPCompressionType(Option option) {
		super(option);
	}
	
	public final void finalize() {
		super.finalize();
		values = null;
	}

	public final void encode() throws PacketException {
		// An absent or empty body writes nothing.
		if(values != null && values.length > 0)
			writeBytes(values);
	}
	
	public final void decode() throws PacketException {
		values = readBytes();
	}
	
	public final void dump(PrintWriter out) {
			StringBuffer output = new StringBuffer();
			output.append("CCPCompressionType.dump : show parameters !").append(Constants.NEWLINE);
			output.append("\tvalues = 0x").append(Hex.toHex(values)).append(Constants.NEWLINE);
			out.print(output.toString());
	}
}
