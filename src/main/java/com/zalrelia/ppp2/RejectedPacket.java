/*
 * Keeps the body of a control packet as an opaque byte array, reading it whole in decode, writing
 * it back unchanged in encode, and printing it as hex in dump.
 */
package com.zalrelia.ppp2;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class RejectedPacket extends ControlPacket {
	private byte[] rejectedData;

	public RejectedPacket(ControlPacket packet) {
		super(packet);
	}

	public void finalize() {
		super.finalize();
		rejectedData = null;
	}

	public final void encode() throws PacketException {
		// A null or empty body writes nothing, so the encoded packet has no data after its header.
		if (rejectedData != null && rejectedData.length > 0) writeBytes(rejectedData);
	}

	public final void decode() throws PacketException {
		rejectedData = readBytes();
	}

	public final void dump(String prefix, PrintWriter writer) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(prefix).append(".dump : show parameters !").append(Constants.LINE_SEPARATOR);
		if (rejectedData != null && rejectedData.length > 0) {
			buffer.append("\trejected = 0x").append(Hex.bytesToHex(rejectedData)).append(Constants.LINE_SEPARATOR);
		} else {
			buffer.append("\trejected = null").append(Constants.LINE_SEPARATOR);
		}
		writer.print(buffer.toString());
	}

}
