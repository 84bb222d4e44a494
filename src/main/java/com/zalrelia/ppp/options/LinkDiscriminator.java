/*
 * Encodes, decodes and prints LCP option 23 as one 16-bit value. Its only constructor takes an
 * existing Option.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * LCP option 23 (link discriminator for bandwidth allocation): a 16-bit value.
 */
public final class LinkDiscriminator extends LCPOption {
	private int discriminator;

	public LinkDiscriminator(Option option) {
		super(option);
	}

	public final void encode() throws PacketException {
		writeShort(discriminator);
	}

	public final void decode() throws PacketException {
		// Read unsigned so that the value stays within 0..65535; for example, the bytes FF FF
		// print as 65535, not -1.
		discriminator = readUnsignedShort();
	}

	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("LinkDiscriminator.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tdiscriminator = ").append(discriminator).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
