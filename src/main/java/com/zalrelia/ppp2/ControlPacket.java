/*
 * Models a PPP control packet (IPCP, CCP, PAP or LCP, chosen by the inherited protocol field) on
 * top of PppFrame. decode reads the code, identifier and 16-bit total length, and encode writes
 * the same three fields through the header writers. The payload helpers store a byte array behind
 * a one-byte length prefix. isValid checks the code against the code table of the protocol and
 * then defers to the frame's own check, while dump prints the code with its symbolic name, the
 * identifier and the total. The inherited fields code, identifier and total are the state these
 * methods share, so dump and isValid describe a received packet only after decode has filled them.
 */
package com.zalrelia.ppp2;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.control.messages.ControlCodes;
import com.zalrelia.protocol.ppp.lcp.LcpCodes;
import com.zalrelia.protocol.ppp.pap.PapCodes;
import com.zalrelia.protocol.ppp.raw.CcpCodes;

import java.io.PrintWriter;

public class ControlPacket extends PppFrame {

	public ControlPacket() {}

	/**
	 * Builds a packet to be sent; the three values go to PppFrame unchanged.
	 */
	public ControlPacket(int protocol, int code, int identifier) {
		super(protocol,code,identifier);
	}

	/**
	 * Copy constructor, used by subclasses such as PPPPacketList and RejectedPacket to take over a
	 * frame that has already been read.
	 */
	public ControlPacket(ControlPacket packet) {
		super(packet);
	}

	/**
	 * Writes one length byte, then the data; a null or empty array writes a single zero byte and
	 * no data. For example, a 5-byte array writes 0x05 followed by those 5 bytes, while 128 bytes
	 * or more throws before anything is written.
	 */
	public final void setPayload(byte[] data) throws PacketException {
		int length = (data == null) ? 0 : data.length;
		if (length > 127) throw new PacketException(length,127);
		writeByte((byte)length);
		if (length > 0) super.writeBytes(data);
	}

	/**
	 * Mirror of setPayload: reads the length byte, rejects values above 127, and returns that many
	 * following bytes.
	 */
	public final byte[] getPayload() throws PacketException {
		int length = readByte();
		if (length > 127) throw new PacketException(length,127);
		return super.readBytes(length);
	}

	/**
	 * Protocols other than the four listed keep valid as true here, so only the frame-level check
	 * in super.isValid() decides for them.
	 */
	public final boolean isValid() {
		boolean valid = true;
		switch(protocol) {
		case 0x8021 : // IPCP
			if (!(ControlCodes.isRequest(code) || ControlCodes.isResponse(code))) valid = false;
			if (!valid) Logger.log("IPCPPacket.isValid : not a valid command !",17179869184L);
			break;
		case 0x80fd : // CCP
			if (!(CcpCodes.isRequest(code) || CcpCodes.isResponse(code))) valid = false;
			if (!valid) Logger.log("CCPPacket.isValid : not a valid command !",17179869184L);
			break;
		case 0xc023 : // PAP
			if (!(PapCodes.isRequest(code) || PapCodes.isResponse(code))) valid = false;
			if (!valid) Logger.log("PAPPacket.isValid : not a valid command !",17179869184L);
			break;
		case 0xc021 : // LCP
			// Identification (12) and Time-Remaining (13) are accepted even if the LCP code tables
			// do not list them as request or response.
			switch(code) {
			case 12 : // Identification
			case 13 : // Time-Remaining
				valid = true;
				break;
			default :
				if (!(LcpCodes.isRequest(code) || LcpCodes.isResponse(code))) valid = false;
			}
			if (!valid) Logger.log("LCPPacket.isValid : not a valid command !",17179869184L);
			break;
		}
		// Both checks must pass; a valid code with a frame that fails its own check still returns
		// false.
		return (valid && super.isValid());
	}

	/**
	 * total counts the body plus the two header bytes and the two-byte length written here. For
	 * example, a getLength() of 6 gives total 10. The fields are written in the reverse of the
	 * order in which decode reads them.
	 */
	public void encode() throws PacketException {
		total = getLength() + 2 + 2;
		writeHeaderShort((short)total);
		writeHeaderByte((byte)identifier);
		writeHeaderByte((byte)code);
	}

	/**
	 * Reads in wire order: code, identifier, then the length.
	 */
	public void decode() throws PacketException {
		code = readUnsignedByte();
		identifier = readUnsignedByte();
		// Masking makes the signed short unsigned, so a length byte pair of 0xFFFF gives 65535
		// rather than -1.
		total = readShort() & 0xffff;
	}

	/**
	 * Prints nothing for IP datagrams. Each known control protocol gets a header line and the code
	 * in hex with its name, and unlisted codes are shown as "reserved".
	 */
	public void dump(PrintWriter writer) {
		StringBuffer buffer = new StringBuffer();
		switch(protocol) {
		case 0x0021 : // IP datagrams are not dumped
			return;
		case 0x8021 :
			buffer.append("IPCPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
			buffer.append("\t").append("code = ").append("0x"+Hex.byteToHex((byte)code)).append(" (");
			switch(code) {
			case 1 : buffer.append("Configure-Request"); break;
			case 2 : buffer.append("Configure-Ack"); break;
			case 3 : buffer.append("Configure-Nak"); break;
			case 4 : buffer.append("Configure-Reject"); break;
			case 5 : buffer.append("Terminate-Request"); break;
			case 6 : buffer.append("Terminate-Ack"); break;
			case 7 : buffer.append("Code-Reject"); break;
			default : buffer.append("reserved"); break;
			}
			buffer.append(")").append(Constants.LINE_SEPARATOR);
			break;
		case 0xc021 :
			buffer.append("LCPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
			buffer.append("\t").append("code = ").append("0x"+Hex.byteToHex((byte)code)).append(" (");
			switch(code) {
			case 1 : buffer.append("Configure-Request"); break;
			case 2 : buffer.append("Configure-Ack"); break;
			case 3 : buffer.append("Configure-Nak"); break;
			case 4 : buffer.append("Configure-Reject"); break;
			case 5 : buffer.append("Terminate-Request"); break;
			case 6 : buffer.append("Terminate-Ack"); break;
			case 7 : buffer.append("Code-Reject"); break;
			case 8 : buffer.append("Protocol-Reject"); break;
			case 9 : buffer.append("Echo-Request"); break;
			case 10 : buffer.append("Echo-Reply"); break;
			case 11 : buffer.append("Discard-Request"); break;
			case 12 : buffer.append("Identification"); break;
			case 13 : buffer.append("Time-Remaining"); break;
			default : buffer.append("reserved"); break;
			}
			buffer.append(")").append(Constants.LINE_SEPARATOR);
			break;
		case 0x80fd :
			buffer.append("CCPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
			buffer.append("\t").append("code = ").append("0x"+Hex.byteToHex((byte)code)).append(" (");
			switch(code) {
			case 1 : buffer.append("Configure-Request"); break;
			case 2 : buffer.append("Configure-Ack"); break;
			case 3 : buffer.append("Configure-Nak"); break;
			case 4 : buffer.append("Configure-Reject"); break;
			case 5 : buffer.append("Terminate-Request"); break;
			case 6 : buffer.append("Terminate-Ack"); break;
			case 7 : buffer.append("Code-Reject"); break;
			case 14 : buffer.append("Reset-Request"); break;
			case 15 : buffer.append("Reset-Ack"); break;
			default : buffer.append("reserved"); break;
			}
			buffer.append(")").append(Constants.LINE_SEPARATOR);
			break;
		case 0xc023 :
			buffer.append("PAPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
			buffer.append("\t").append("code = ").append("0x"+Hex.byteToHex((byte)code)).append(" (");
			switch(code) {
			case 1 : buffer.append("Authenticate-Request"); break;
			case 2 : buffer.append("Authenticate-Ack"); break;
			case 3 : buffer.append("Authenticate-Nak"); break;
			default : buffer.append("reserved"); break;
			}
			buffer.append(")").append(Constants.LINE_SEPARATOR);
			break;
		// Unknown protocols get the hex code with no symbolic name.
		default :
			buffer.append("PPPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
			buffer.append("\t").append("code = ").append("0x"+Hex.byteToHex((byte)code)).append(Constants.LINE_SEPARATOR);
			break;
		}
		// Identifier and total are printed for every protocol except IP datagrams, which return
		// early.
		buffer.append("\t").append("identifier = ").append(identifier).append(Constants.LINE_SEPARATOR);
		buffer.append("\t").append("total = ").append(total).append(Constants.LINE_SEPARATOR);
		writer.print(buffer.toString());
	}

}
