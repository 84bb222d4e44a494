/*
 * IPCP option with code 2 that holds a 16-bit compression protocol followed by protocol-specific
 * data bytes. decode reads these fields in the same order encode writes them.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class IPCompressionProtocol extends IPCPOption {
	private int protocol;
	private byte[] data;
	
	public IPCompressionProtocol() {
		super(2);
	}
	
	public IPCompressionProtocol(Option option) {
		super(option);
	}
	
	public final void finalize() {
		super.finalize();
		data = null;
	}
	
	public final void encode() throws PacketException {
		writeShort(protocol);
		// With no data, only the protocol value is written.
		if (data != null && data.length > 0)
			writeBytes(data);
	}
	
	public final void decode() throws PacketException {
		// The mask keeps the value in 0 to 65535, so a short read as -1 becomes 65535 rather than
		// a negative protocol.
		protocol = readShort() & 0xFFFF;
		data = readBytes();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		
		output.append("IPCompressionProtocol.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tipcprotocol = 0x").append(Hex.toHex(protocol)).append(" (");
		// Only protocol 45 has a name; every other value prints as Reserved.
		switch(protocol) {
			case 45 : 
				output.append("Van Jacobson Compressed TCP/IP");
				break;
			default :
				output.append("Reserved");
				break;
		}
		output.append(")").append(Constants.NEWLINE);
		output.append("\tdata = 0x").append(Hex.toHex(data)).append(Constants.NEWLINE);
		out.print(output.toString());
	}

}
