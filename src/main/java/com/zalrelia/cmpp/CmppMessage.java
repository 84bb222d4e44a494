/*
 * Holds one CMPP 2.0 SUBMIT and converts it between the wire body (encodeBody/decodeBody), Java
 * object streams (writeExternal/readExternal) and a readable listing (dump). The body is
 * fixed-width except for two counted parts: destUsrTl gives how many 21-byte destination numbers
 * follow, and msgLength how many content bytes. Encoding needs destTerminalIds to hold at least
 * destUsrTl entries and msgContent to match msgLength, since a reader locates every later field by
 * those counts.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CMPP 2.0 CMPP_SUBMIT (command id 4): Msg_Id(8) Pk_total(1) Pk_number(1) Registered_Delivery(1)
 * Msg_level(1) Service_Id(10) Fee_UserType(1) Fee_terminal_Id(21) TP_pId(1) TP_udhi(1) Msg_Fmt(1)
 * Msg_src(6) FeeType(2) FeeCode(6) ValId_Time(17) At_Time(17) Src_Id(21) DestUsr_tl(1)
 * Dest_terminal_Id(21 each) Msg_Length(1) Msg_Content Reserve(8). Cmpp3Submit is the 3.0 form.
 */
public class CmppMessage extends CmppPacket
{
	public long msgId;
	public byte packTotal;
	public byte packNumber;
	/** 0 no report, 1 report, 2 SMC billing; the high nibble is a vendor extension */
	public byte registeredDelivery;
	/**
	 * Held as an int and read as an unsigned byte, so it ranges 0 to 255.
	 */
	public int msgLevel;
	public String serviceId;
	public byte feeUserType;
	public String feeTerminalId;
	public byte tpPid;
	public byte tpUdhi;
	public byte msgFmt;
	/** Msg_src: the SP (enterprise) code */
	public String msgSrc;
	public String feeType;
	public String feeCode;
	public String validTime;
	public String atTime;
	/** Src_Id: the service code, with the SP's extension */
	public String srcTerminalId;
	/**
	 * Count of destination numbers; it also sets how many entries encodeBody takes from
	 * destTerminalIds.
	 */
	public byte destUsrTl;
	public String[] destTerminalIds;
	public int msgLength;
	public byte[] msgContent;
	public String reserve;

	public CmppMessage()
	{
		super(4, 0);
	}

	/**
	 * The argument is the sequence.
	 */
	public CmppMessage(int sequence)
	{
		super(4, sequence);
	}

	/**
	 * CmppConnection.createPacket uses this to take over the frame read so far, so decodeBody can
	 * read the body next.
	 */
	public CmppMessage(CmppPacket model)
	{
		super(model);
	}

	/**
	 * Clears only the reference fields after the base cleanup.
	 */
	public void finalize()
	{
		super.finalize();
		serviceId = null;
		feeTerminalId = null;
		msgSrc = null;
		feeType = null;
		feeCode = null;
		validTime = null;
		atTime = null;
		srcTerminalId = null;
		destTerminalIds = null;
		msgContent = null;
		reserve = null;
	}

	/**
	 * Field order and widths must match decodeBody.
	 */
	public void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		writeByte(packTotal);
		writeByte(packNumber);
		writeByte(registeredDelivery);
		writeByte(msgLevel);
		writeFixedString(serviceId, 10);
		writeByte(feeUserType);
		writeFixedString(feeTerminalId, 21);
		writeByte(tpPid);
		writeByte(tpUdhi);
		writeByte(msgFmt);
		writeFixedString(msgSrc, 6);
		writeFixedString(feeType, 2);
		writeFixedString(feeCode, 6);
		writeFixedString(validTime, 17);
		writeFixedString(atTime, 17);
		writeFixedString(srcTerminalId, 21);
		// With destUsrTl 2 and 10 content bytes the body is the 116 bytes before this count, the
		// count itself, 2 × 21 numbers, one length byte, 10 content bytes and 8 reserve bytes: 116
		// + 1 + 42 + 1 + 10 + 8 = 178.
		writeByte(destUsrTl);
		// Only the first destUsrTl entries are sent and any extra entries are ignored; an array
		// shorter than destUsrTl makes the index run past its end.
		for (int i = 0; i < destUsrTl; i++)
		{
			writeFixedString(destTerminalIds[i], 21);
		}
		writeByte(msgLength);
		// Content goes out as is, so msgLength above must equal its length for Reserve to land
		// where decodeBody expects it.
		writeBytes(msgContent);
		writeFixedString(reserve, 8);
	}

	public void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		packTotal = readByte();
		packNumber = readByte();
		registeredDelivery = readByte();
		msgLevel = readUnsignedByte();
		serviceId = readFixedString(10);
		feeUserType = readByte();
		feeTerminalId = readFixedString(21);
		tpPid = readByte();
		tpUdhi = readByte();
		msgFmt = readByte();
		msgSrc = readFixedString(6);
		feeType = readFixedString(2);
		feeCode = readFixedString(6);
		validTime = readFixedString(17);
		atTime = readFixedString(17);
		srcTerminalId = readFixedString(21);
		// destUsrTl sizes the array and drives the loop, so the body holds destUsrTl × 21 bytes of
		// numbers; a count of 0 yields an empty array.
		destUsrTl = readByte();
		destTerminalIds = new String[destUsrTl];
		for (int i = 0; i < destUsrTl; i++)
		{
			destTerminalIds[i] = readFixedString(21);
		}
		// Read unsigned, so a length byte of 0xA0 means 160 content bytes rather than a negative
		// count.
		msgLength = readUnsignedByte();
		msgContent = readBytes(msgLength);
		reserve = readFixedString(8);
	}

	/**
	 * The base state first, then the fields in wire order; readExternal reads them back the same
	 * way.
	 */
	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeLong(msgId);
		out.writeByte(packTotal);
		out.writeByte(packNumber);
		out.writeByte(registeredDelivery);
		out.writeInt(msgLevel);
		ObjectSerializer.write(out, serviceId);
		out.writeByte(feeUserType);
		ObjectSerializer.write(out, feeTerminalId);
		out.writeByte(tpPid);
		out.writeByte(tpUdhi);
		out.writeByte(msgFmt);
		ObjectSerializer.write(out, msgSrc);
		ObjectSerializer.write(out, feeType);
		ObjectSerializer.write(out, feeCode);
		ObjectSerializer.write(out, validTime);
		ObjectSerializer.write(out, atTime);
		ObjectSerializer.write(out, srcTerminalId);
		// The count and the array are stored separately, so after readExternal destUsrTl and
		// destTerminalIds.length agree only if they agreed here.
		out.writeByte(destUsrTl);
		ObjectSerializer.write(out, destTerminalIds);
		// msgLength goes out as a full int here, unlike the single wire byte.
		out.writeInt(msgLength);
		ObjectSerializer.write(out, msgContent);
		ObjectSerializer.write(out, reserve);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		msgId = in.readLong();
		packTotal = in.readByte();
		packNumber = in.readByte();
		registeredDelivery = in.readByte();
		msgLevel = in.readInt();
		serviceId = (String)Deserializer.read(in);
		feeUserType = in.readByte();
		feeTerminalId = (String)Deserializer.read(in);
		tpPid = in.readByte();
		tpUdhi = in.readByte();
		msgFmt = in.readByte();
		msgSrc = (String)Deserializer.read(in);
		feeType = (String)Deserializer.read(in);
		feeCode = (String)Deserializer.read(in);
		validTime = (String)Deserializer.read(in);
		atTime = (String)Deserializer.read(in);
		srcTerminalId = (String)Deserializer.read(in);
		destUsrTl = in.readByte();
		destTerminalIds = (String[])Deserializer.read(in);
		msgLength = in.readInt();
		msgContent = (byte[])Deserializer.read(in);
		reserve = (String)Deserializer.read(in);
	}

	public void dump(PrintWriter writer)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append("CMPPSubmit.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_id = 0x").append(Hex.toHex(msgId)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tpk_total = ").append(packTotal).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tpk_number = ").append(packNumber).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tregistered_delivery = ").append(registeredDelivery).append(" (").append(RegisteredDelivery.describe(registeredDelivery)).append(")").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_level = ").append(msgLevel).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tservice_id = \"").append(serviceId).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tfee_user_type = ").append(feeUserType).append(" (").append(FeeUserType.describe(feeUserType)).append(")").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tfee_terminal_id = \"").append(feeTerminalId).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\ttp_pid = 0x").append(Hex.toHex(tpPid)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\ttp_udhi = 0x").append(Hex.toHex(tpUdhi)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_fmt = ").append(msgFmt).append(" (").append(Encoding.encodingName(msgFmt)).append(")").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_src = \"").append(msgSrc).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tfee_type = \"").append(feeType).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tfee_code = \"").append(feeCode).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tvalid_time = \"").append(validTime).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tat_time = \"").append(atTime).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tsrc_id = \"").append(srcTerminalId).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tdest_usr_tl = ").append(destUsrTl).append(Constants.LINE_SEPARATOR);
		// The extra conditions stop the listing at the array's end, or print no numbers when the
		// array is null, rather than relying on destUsrTl alone.
		for (int i = 0; i < destUsrTl && destTerminalIds != null && i < destTerminalIds.length; i++)
		{
			printInfo.append("\tdest_terminal_id[").append(i).append("] = \"").append(destTerminalIds[i]).append("\"").append(Constants.LINE_SEPARATOR);
		}
		printInfo.append("\tmsg_length = ").append(msgLength).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_content = 0x").append(Hex.toHex(msgContent)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\treserve = \"").append(reserve).append("\"").append(Constants.LINE_SEPARATOR);
		writer.print(printInfo.toString());
	}
}
