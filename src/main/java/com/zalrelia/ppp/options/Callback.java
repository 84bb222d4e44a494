/*
 * LCP option with code 13 that holds a one-byte callback operation followed by an optional
 * message. decode reads the operation byte and then the message, in the same order encode writes
 * them. dump gives names to operations 0 to 4 and 6.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class Callback extends LCPOption {
	private int operation;
	private byte[] message;
	
	public Callback() {
		super(13);
	}
	
	public Callback(Option option) {
		super(option);
	}
	
	public final void finalize() {
		this.message = null;
	}

	public final void encode() throws PacketException {
		writeByte((byte)this.operation);
		// A null or empty message leaves the body as just the operation byte.
		if(message != null && message.length > 0)
			writeBytes(message);
	}
	
	public final void decode() throws PacketException {
		this.operation = readByte();
		this.message = readBytes();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("Callback.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\toperation = 0x").append(Hex.toHex((byte)this.operation)).append(" (");
		// Operation 5 and any value above 6 fall through to unknown.
		switch(this.operation) {
			case 0 : output.append("user account"); break;
			case 1 : output.append("dialing string"); break;
			case 2 : output.append("location identifier"); break;
			case 3 : output.append("E.164 number"); break;
			case 4 : output.append("distinguished name"); break;
			case 6 : output.append("Microsoft : callback will be negotiated later."); break;
			default : output.append("unknown"); break;
		}
		output.append(")").append(Constants.NEWLINE);
		output.append("\tmessage = 0x").append(Hex.toHex(this.message)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
