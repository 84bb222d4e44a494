package com.zalrelia.protocol.ip.option;

import com.zalrelia.Constants;
import com.zalrelia.Hex;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * One option of an IP or TCP header: its type (kind) and its data. Types 0 (end of list) and 1
 * (no operation) are a single byte on the wire; every other type is type, length, data.
 */
public final class IpOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int type;
	private final byte[] data;

	public IpOption(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public final int getType() {
		return type;
	}

	public final byte[] getData() {
		return data;
	}

	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("IPOption.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		output.append("\ttype = 0x").append(Hex.toHex((byte)type)).append(Constants.LINE_SEPARATOR);
		output.append("\tdata = 0x").append(Hex.toHex(data)).append(Constants.LINE_SEPARATOR);
		out.print(output.toString());
	}
}
