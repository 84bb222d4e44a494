/*
 * Encodes, decodes and prints IPCP option 1 as two 32-bit addresses, source first. Its only
 * constructor takes an existing Option, so the addresses get their values from decode.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.html.util.AddressFormat;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * IPCP option 1 (IP-Addresses, deprecated): the source and then the destination address.
 */
public final class IPAddresses extends IPCPOption {
	/**
	 * Each address is kept as the raw 32-bit int read from the body and is passed to
	 * AddressFormat.format only when dumping.
	 */
	private int sourceAddress;
	private int destinationAddress;

	public IPAddresses(Option option) {
		super(option);
	}

	/**
	 * encode writes in the same order that decode reads, so a decoded option re-encodes to the
	 * same eight bytes.
	 */
	public final void encode() throws PacketException {
		writeInt(sourceAddress);
		writeInt(destinationAddress);
	}

	public final void decode() throws PacketException {
		sourceAddress = readInt();
		destinationAddress = readInt();
	}

	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("IPAddresses.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tsource_address = ").append(AddressFormat.format(sourceAddress)).append(Constants.NEWLINE);
		output.append("\tdestination_address = ").append(AddressFormat.format(destinationAddress)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
