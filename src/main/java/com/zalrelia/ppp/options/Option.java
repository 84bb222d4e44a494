package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Configuration option of a PPP control packet: a type byte (code), a length byte counting the
 * two header bytes, then the body held in the packet buffer. Subclasses encode and decode the
 * body; an option of unknown type keeps it raw.
 */
public class Option extends Packet {
	// the option type is the packet's code

	/** option length on the wire, header included */
	public int length;

	public Option() {
	}

	public Option(int code) {
		this.code = code;
	}

	/**
	 * Takes the type and length and shares the body, so a typed option can decode what a raw one
	 * has read.
	 */
	public Option(Option option) {
		super(option);
		this.code = option.code;
		this.length = option.length;
	}

	/**
	 * Writes the body into the buffer; the base option has none.
	 */
	public void encode() throws PacketException {
	}

	/**
	 * Reads the body from the buffer; the base option has none.
	 */
	public void decode() throws PacketException {
	}

	/**
	 * An option needs at least its two header bytes.
	 */
	public boolean isValid() {
		return length >= 2;
	}

	/**
	 * Writes type, length and body.
	 */
	public void writeTo(DataOutputStream output) throws IOException {
		byte[] body = new byte[getLength()];
		getBytes(0, body);
		length = body.length + 2;
		output.writeByte(code);
		output.writeByte(length);
		output.write(body);
	}

	/**
	 * Reads type and length, then length - 2 body bytes into the buffer.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		code = input.readUnsignedByte();
		length = input.readUnsignedByte();
		if (length < 2) throw new IOException("invalid length(" + length + ") of option(" + code + ")");
		byte[] body = new byte[length - 2];
		input.readFully(body);
		clear();
		writeBytes(body);
		rewind();
	}

	public void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("Option.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\ttype = 0x").append(Hex.toHex((byte)code)).append(Constants.NEWLINE);
		output.append("\tlength = ").append(length).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
