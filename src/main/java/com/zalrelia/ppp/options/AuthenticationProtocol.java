/*
 * Encodes, decodes and prints LCP option 3. The body is the protocol as 16 bits, followed by any
 * remaining bytes as protocol data.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * LCP option 3: the 16-bit authentication protocol the sender wants the peer to use (0xC023 PAP,
 * 0xC223 CHAP), then protocol data such as the CHAP algorithm.
 */
public final class AuthenticationProtocol extends LCPOption {
	public int protocol;
	private byte[] data;

	/**
	 * This is the only constructor that sets code 3; data stays null, so encode writes just the
	 * two protocol bytes.
	 */
	public AuthenticationProtocol(int protocol) {
		super(3);
		this.protocol = protocol;
	}

	public AuthenticationProtocol(Option option) {
		super(option);
	}

	public final void encode() throws PacketException {
		writeShort(protocol);
		// Null or empty data writes nothing after the protocol, which gives a two-byte body.
		if (data != null && data.length > 0)
			writeBytes(data);
	}

	public final void decode() throws PacketException {
		// Read unsigned so that 0xC023 stays 49187 and matches the case labels in dump; a signed
		// read would be negative and would show "unknown".
		protocol = readUnsignedShort();
		data = readBytes();
	}

	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("AuthenticationProtocol.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tprotocol = 0x").append(Hex.toHex((short)protocol)).append(" (");
		switch (protocol) {
			case 0xC023 : output.append("PAP"); break;
			case 0xC223 : output.append("CHAP"); break;
			default : output.append("unknown"); break;
		}
		output.append(")").append(Constants.NEWLINE);
		output.append("\tdata = 0x").append(Hex.toHex(data)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
