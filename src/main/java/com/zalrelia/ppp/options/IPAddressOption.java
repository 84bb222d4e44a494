/*
 * IPCP option that carries one IPv4 address as an int. The default constructor uses code 3, and
 * subclasses pass their own codes through the int constructor. Subclasses reuse the final encode
 * and decode and override only dump, which calls dumpNamed with their name.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.html.util.AddressFormat;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 *  <p>IP Address option</p>
 */
public class IPAddressOption extends IPCPOption {
	/**
	 * Public; encode writes it as it stands and decode overwrites it.
	 */
	public int address;
	
	public IPAddressOption() {
		super(3);
	}
	
	/**
	 * Lets the address subclasses reuse the same int layout under a different code.
	 */
	public IPAddressOption(int code) {
		super(code);
	}
	
	public IPAddressOption(Option option) {
		super(option);
	}
	
	public final void encode() throws PacketException {
		writeInt(address);
	}
	
	public final void decode() throws PacketException {
		address = readInt();
	}
	
	public void dump(PrintWriter out) {
		dumpNamed("IPAddress",out);
	}
	
	/**
	 * Subclasses call this so each dump carries its own name. The address prints both as hex and
	 * through AddressFormat.format.
	 */
	public final void dumpNamed(String node,PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append(node).append(".dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tip_address = 0x").append(com.zalrelia.Hex.toHex(address)).append(" (").append(AddressFormat.format(address)).append(")").append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
