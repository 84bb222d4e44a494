/*
 * Models a CCP option made of a three-byte OUI, a one-byte kind and trailing bytes kept as values.
 * encode and decode walk these fields in the same order, so a change to one must be mirrored in
 * the other.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class CCPCompressionOUI extends CCPOptionPacket {
	private int oui;
	private int kind;
	private byte[] values;
	
	public CCPCompressionOUI() {
		// Code 0 is the value CCPOptionPacket names OUI in its dump.
		super(0);
	}
	
	public CCPCompressionOUI(Option option) {
		super(option);
	}
	
	public final void finalize() {
		super.finalize();
		values = null;
	}

	public final void encode() throws PacketException {
		writeByte((byte)(this.oui >> 16)); // Only 3 byte used from 4 byte integer
		writeShort(this.oui);
		writeByte((byte)this.kind);
		// When values is null or empty, nothing follows the kind byte.
		if(values != null && values.length > 0)
			writeBytes(values);
	}
	
	public final void decode() throws PacketException {
		// Rebuilds the three-byte OUI: for a byte 0x12 followed by a short 0x3456 it gets 0x120000
		// | 0x3456 = 0x123456.
		this.oui = readByte() << 16;
		// The mask keeps only the low 16 bits, so a short read as negative cannot set the bits
		// that hold the first byte.
		this.oui |= readShort() & 0xFFFF;
		this.kind = readByte();
		// Read last, so values gets what readBytes returns once the OUI and kind have been
		// consumed.
		this.values = readBytes();
	}
	
	public final void dump(PrintWriter out) {
			StringBuffer output = new StringBuffer();
			output.append("CCPCompressionOUI.dump : show parameters !").append(Constants.NEWLINE);
			output.append("\toui = 0x").append(Hex.toHex(this.oui)).append(Constants.NEWLINE);
			output.append("\tkind = ").append(this.kind).append(Constants.NEWLINE);
			output.append("\tvalues = 0x").append(Hex.toHex(this.values)).append(Constants.NEWLINE);
			out.print(output.toString());
	}
}
