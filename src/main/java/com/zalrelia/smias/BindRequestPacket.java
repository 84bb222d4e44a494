package com.zalrelia.smias;

import com.zalrelia.Codec;
import com.zalrelia.Deserializer;
import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * SMIAS connect packet implementation
 * 
 */

public final class BindRequestPacket extends ResponsePacket {
	/**
	 * 1st constructor of SMIASConnect
	 * 
	 */
	public BindRequestPacket() {
		// Command id 1, status 0. version starts at 18, and bindType and timestamp start at 0.
		super(1, 0);
	}
	
	/**
	 * 2nd constructor of SMIASConnect
	 * 
	 */
	public BindRequestPacket(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * finalize method(clean up the resources and release space in memory) of SMIASConnect
	 * 
	 */
	public final void finalize() {
		super.finalize();
		sourceAddr = null;
		authenticatorSp = null;
	}
	
	/**
	 * test validity of SMIASConnect packet
	 * 
	 */
	public final boolean isValid() {
		// Null is allowed, up to 6 characters.
		if (sourceAddr != null && sourceAddr.length() > 6) {
			Logger.log("SMIASConnect.isValid : invalid source_addr length !", 
					17179869184L, "SMIAS_CONNECT");
			return false;
		}
		// decodeBody always reads a fixed 16 bytes. Any other length written here would shift
		// bindType, version and timestamp.
		if (authenticatorSp == null || authenticatorSp.length != 16) {
			Logger.log("SMIASConnect.isValid : invalid authenticator_sp length !", 
					17179869184L, "SMIAS_CONNECT");
			return false;
		}
		return super.isValid();		
	}
	
	/**
	 * encode specific parameters of SMIASConnect packet
	 * 
	 */
	public final void encodeBody() throws PacketException {
		// Wire order: source_addr, 16-byte authenticator, bind type, version, four-byte timestamp.
		writeString(sourceAddr, (byte) 0);
		writeBytes(authenticatorSp);
		writeByte(bindType);
		writeByte(version);
		writeInt(timestamp);
	}
	
	/**
	 * decode specific parameters of SMIASConnect packet
	 * 
	 */
	public final void decodeBody() throws PacketException {
		sourceAddr = readString((byte) 0);
		// Fixed at 16 bytes, whatever the sender meant.
		authenticatorSp = readBytes(16);
		bindType = readByte();
		version = readByte();
		timestamp = readInt();
	}
	
	/**
	 * write out the essential data of SMIASConnect to ObjectOutput
	 * 
	 */
	public final void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
		
		ObjectSerializer.write(oo, sourceAddr);
		// The byte array pairs with the byte[] cast in readExternal.
		ObjectSerializer.write(oo, authenticatorSp);
		oo.writeByte(bindType);
		oo.writeByte(version);
		oo.writeInt(timestamp);
	}
	
	/**
	 * read in the essential data of SMIASConnect from ObjectInput
	 * 
	 */
	public final void readExternal(ObjectInput oi) throws IOException {
		super.readExternal(oi);
		
		sourceAddr = (String)Deserializer.read(oi);
		authenticatorSp = (byte[])Deserializer.read(oi);
		bindType = oi.readByte();
		version = oi.readByte();
		timestamp = oi.readInt();
	}
	
	
	/**
	 * dump out the specific parameters of SMIASConnect
	 */
	public final void dump(PrintWriter pw) {
		StringBuffer sb = new StringBuffer();
		sb.append("SMIASConnect.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		sb.append("	source_addr = \"").append(sourceAddr).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	authenticator_sp = 0x").append(Hex.toHexString(authenticatorSp)).append(Constants.LINE_SEPARATOR);
		sb.append("	bind_type = ").append(bindType).append(" (");
		// isValid does not check bindType, so values other than 0 to 2 pass and show as reserved.
		switch (bindType) {
		case 0: sb.append("send");
			break;
		case 1: sb.append("receive");
			break;
		case 2: sb.append("transceiver");
			break;
		default: sb.append("reserved");
			break;
		}
		sb.append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	version = 0x").append(Hex.toHexString(version)).append(Constants.LINE_SEPARATOR);
		// Shown both as raw hex and as formatted by Codec.
		sb.append("	timestamp = 0x").append(Hex.toHexString(timestamp)).append(" (")
			.append(Codec.formatTimestamp(timestamp)).append(")").append(Constants.LINE_SEPARATOR);
		pw.print(sb.toString());
	}
	
	// source address
	public String sourceAddr;
	// bind type : 0=send, 1=receive, 2=transceiver
	public byte bindType;
	// version of SMIAS protocol
	public byte version = 18;
	// authenticator of SP
	public byte[] authenticatorSp;
	// timestamp
	public int timestamp;
}
