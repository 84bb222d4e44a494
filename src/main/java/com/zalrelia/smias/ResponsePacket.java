package com.zalrelia.smias;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * basic SMIAS packet, extended by all SMIAS request and response packets
 * 
 */

public class ResponsePacket extends Packet {
	/**
	 * basic constructor of SMIASPacket
	 * 
	 */
	public ResponsePacket() {
		// Leaves the command id and status to Packet's defaults.
		super();
	}
	
	/**
	 * 2nd constructor of SMIASPacket
	 *  
	 * @param commandId command id
	 * @param commandStatus command status
	 */
	public ResponsePacket(int commandId, int commandStatus) {
		super(commandId, commandStatus);
	}

	/**
	 * 3rd constructor of SMIASPacket
	 * 
	 */
	public ResponsePacket(ResponsePacket m) {
		super(m);
	}
	/**
	 * copy the content of the given packet into this one  
	 * 
	 * @param m given packet
	 */
	public final void copyFrom(Packet m) {
		// Final, so subclasses cannot add their own fields to a copy. Only what Packet.copyFrom
		// copies carries over.
		super.copyFrom(m);
	}
	
	/**
	 * test validity of SMIASPacket instance
	 * 
	 */
	public boolean isValid() {
		// Only ids that PacketTypes reports as a request or response reach the base Packet check.
		if (PacketTypes.isRequest(commandId) || PacketTypes.isResponse(commandId)) {
			return super.isValid();
		} else {
			Logger.log("SMIASPacket.isValid : not a valid command !", 
					17179869184L);
			return false;
		}
	}
	
	
	/**
	 * encode the header fields of this SMIASPacket instance to network binary
	 * 
	 */
	public void encodeBody() throws PacketException {
		// Every subclass shown overrides encodeBody and decodeBody without calling super. These
		// header writes and reads never run for them.
		writeHeaderInt(sequence);
		writeHeaderInt(status);
		writeHeaderInt(commandId);
	}
	
	/**
	 * decode specific parameters of SMIASPacket instance
	 * 
	 */
	public void decodeBody() throws PacketException {
		commandId = readInt();
		status = readInt();
		sequence = readInt();
	}
	
	/**
	 * dump out the specific parameters of SMIASPacket instance
	 */
	public void dump(PrintWriter pw) {
		StringBuffer sb = new StringBuffer();
		sb.append("SMIASPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		sb.append("	command_id = 0x").append(Hex.toHexString(commandId)).append(" (").append(PacketTypes.getName(commandId)).append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	command_status = ").append(status).append(" (").append(StatusCodes.getDescription(status)).append(") ").append(Constants.LINE_SEPARATOR);
		sb.append("	sequence_id = ").append(sequence).append(Constants.LINE_SEPARATOR);
		pw.print(sb.toString());
	}
}
