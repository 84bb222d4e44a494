package com.zalrelia.smias;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * SMIAS
 * cancel of mt/mo message
 * 
 */

public final class SmiasCancel extends ResponsePacket {
	/**
	 * basic constructor of SMIASCancel
	 * 
	 */
	public SmiasCancel() {
		// Command id 7, status 0.
		super(7, 0);
	}
	
	/**
	 * 2nd constructor of SMIASCancel
	 * 
	 */
	public SmiasCancel(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * encode specific parameters of SMIASCancel packet
	 * 
	 */
	public final void encodeBody() throws PacketException {
		// The whole body is this one eight-byte long.
		writeLong(msgId);
	}
	
	/**
	 * decode specific parameters of SMIASCancel packet
	 * 
	 */
	public final void decodeBody() throws PacketException {
		msgId = readLong();
	}
	
	/**
	 * write out the essential data of SMIASCancel to ObjectOutput
	 * 
	 */
	public final void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
		
		// The same long follows the header fields in the external form.
		oo.writeLong(msgId);
	}
	
	/**
	 * read in the essential data of SMIASCancel from ObjectInput
	 * 
	 */
	public final void readExternal(ObjectInput oi) throws IOException {
		super.readExternal(oi);
		
		msgId = oi.readLong();
	}
	
	
	/**
	 * dump out the specific parameters of SMIASCancel
	 */
	public final void dump(PrintWriter pw) {
		StringBuffer sb = new StringBuffer();
		sb.append("SMIASCancel.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		sb.append("	msg_id = 0x").append(Hex.toHexString(msgId)).append(Constants.LINE_SEPARATOR);
		pw.print(sb.toString());
	}
	
	/**
	 * Defaults to 0. isValid is not overridden, so only the base checks apply.
	 */
	private long msgId;
}
