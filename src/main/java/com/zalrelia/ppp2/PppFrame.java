package com.zalrelia.ppp2;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * PPP frame: the address/control and protocol fields in front of the payload (encode/decode), and
 * the asynchronous HDLC framing of RFC 1662 on a byte stream (writeTo/readFrom): 0x7E flags,
 * 0x7D escapes of the characters marked in the ACCM, and the 16-bit FCS.
 */
public class PppFrame extends Packet {

	/** control length (ControlPacket); protocol, code and identifier are the Packet's */
	public int total;

	/** async-control-character-map used when writing; -1 escapes every control character */
	public int accm = -1;

	/** leave out the 0xFF 0x03 address and control fields when writing */
	public boolean addressFieldCompression;

	/** write a protocol below 0x100 as one byte */
	public boolean protocolFieldCompression;

	/** raw body of the frame (payload of a plain frame, data of terminate and reject packets) */
	public byte[] data;

	public PppFrame() {}

	public PppFrame(int protocol, int code, int identifier) {
		this.protocol = protocol;
		this.code = code;
		this.identifier = identifier;
	}

	public PppFrame(PppFrame frame) {
		copyFrom(frame);
	}

	public void finalize() {
		super.finalize();
		data = null;
	}

	/**
	 * Shares the buffer and position of the packet; the frame fields are copied when it is a frame
	 * too.
	 */
	public void copyFrom(Packet packet) {
		super.copyFrom(packet);
		if (packet instanceof PppFrame) {
			PppFrame frame = (PppFrame)packet;
			total = frame.total;
			accm = frame.accm;
			addressFieldCompression = frame.addressFieldCompression;
			protocolFieldCompression = frame.protocolFieldCompression;
			data = frame.data;
		}
	}

	/**
	 * Makes the bytes the payload of the frame.
	 */
	public final void setData(byte[] data) {
		this.data = data;
		clear();
		writeBytes(data);
		rewind();
	}

	/**
	 * A frame needs a protocol number.
	 */
	public boolean isValid() {
		return protocol > 0;
	}

	public void encodeBody() throws PacketException {
		encode();
	}

	public void decodeBody() throws PacketException {
		decode();
	}

	/**
	 * The payload of a plain frame is already in the buffer; the address, control and protocol
	 * fields in front of it are written with the framing (writeTo), so that encoding a frame
	 * twice adds nothing twice. Control packets encode their own header and body here.
	 */
	public void encode() throws PacketException {
	}

	/**
	 * Reads the address and control fields when present and the protocol, one byte when its low
	 * bit is set (compressed), two otherwise.
	 */
	public void decode() throws PacketException {
		int value = readUnsignedByte();
		if (value == 0xFF) {
			if (readUnsignedByte() != 0x03) throw new PacketException("invalid control field of frame");
			value = readUnsignedByte();
		}
		protocol = ((value & 0x01) != 0) ? value : ((value << 8) | readUnsignedByte());
	}

	// ---------------------------------------------------------------------- async HDLC

	private static final int[] FCS_TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int value = i;
			for (int j = 0; j < 8; j++) value = ((value & 1) != 0) ? ((value >>> 1) ^ 0x8408) : (value >>> 1);
			FCS_TABLE[i] = value;
		}
	}

	private static int fcs(int fcs, int value) {
		return (fcs >>> 8) ^ FCS_TABLE[(fcs ^ value) & 0xFF];
	}

	private void writeEscaped(DataOutputStream output, int value) throws IOException {
		value &= 0xFF;
		if (value == 0x7E || value == 0x7D || (value < 0x20 && ((accm >>> value) & 1) != 0)) {
			output.write(0x7D);
			output.write(value ^ 0x20);
		} else {
			output.write(value);
		}
	}

	/**
	 * Writes the frame between two flags: the address and control fields (unless compressed), the
	 * protocol (one byte when compressed and below 0x100) and the payload, escaped under the ACCM,
	 * then the FCS (low byte first).
	 */
	public void writeTo(DataOutputStream output) throws IOException {
		boolean shortProtocol = protocolFieldCompression && ((protocol >> 8) & 0xFF) == 0;
		int head = (addressFieldCompression ? 0 : 2) + (shortProtocol ? 1 : 2);
		byte[] body = new byte[getLength()];
		getBytes(0, body);
		byte[] bytes = new byte[head + body.length];
		System.arraycopy(body, 0, bytes, head, body.length);
		int i = 0;
		if (!addressFieldCompression) {
			bytes[i++] = (byte)0xFF;
			bytes[i++] = (byte)0x03;
		}
		if (!shortProtocol) bytes[i++] = (byte)(protocol >> 8);
		bytes[i++] = (byte)protocol;
		int fcs = 0xFFFF;
		output.write(0x7E);
		for (i = 0; i < bytes.length; i++) {
			fcs = fcs(fcs, bytes[i]);
			writeEscaped(output, bytes[i]);
		}
		fcs ^= 0xFFFF;
		writeEscaped(output, fcs);
		writeEscaped(output, fcs >> 8);
		output.write(0x7E);
		output.flush();
	}

	/**
	 * Reads the next frame with a good FCS into the buffer (without its FCS). Flags between frames
	 * are skipped; a frame with a bad FCS is logged and dropped.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		byte[] bytes = new byte[256];
		for (;;) {
			int length = 0, fcs = 0xFFFF, value;
			boolean escaped = false;
			while ((value = input.readUnsignedByte()) != 0x7E || length == 0) {
				if (value == 0x7E) continue;
				if (value == 0x7D) { escaped = true; continue; }
				if (escaped) { value ^= 0x20; escaped = false; }
				if (length == bytes.length) {
					byte[] larger = new byte[bytes.length * 2];
					System.arraycopy(bytes, 0, larger, 0, length);
					bytes = larger;
				}
				bytes[length++] = (byte)value;
				fcs = fcs(fcs, value);
			}
			if (length > 2 && fcs == 0xF0B8) {
				clear();
				writeBytes(bytes, 0, length - 2);
				rewind();
				return;
			}
			// line noise shorter than a frame (e.g. what the modem said before CONNECT) is dropped
			// silently
			if (length > 2) Logger.log("PPPFrame.read : invalid frame(" + length + " bytes) dropped !", 9007474132647936L);
		}
	}

	public void dump(PrintWriter writer) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PPPFrame.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		buffer.append("\tprotocol = 0x").append(Hex.toHex((short)protocol)).append(Constants.LINE_SEPARATOR);
		buffer.append("\tlength = ").append(getLength()).append(Constants.LINE_SEPARATOR);
		writer.print(buffer.toString());
	}
}
