/*
 * Holds one CMPP 2.0 DELIVER and moves it between three forms: encodeBody/decodeBody for the wire,
 * writeExternal/readExternal for Java object streams, and dump for a readable listing. The low
 * nibble of registeredDelivery decides, in encode, decode and dump alike, whether the body carries
 * the status-report fields or the raw message content, so that byte must be set before encoding.
 * The fee fields travel only through the object stream; neither encodeBody nor decodeBody touches
 * them.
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
 * CMPP 2.0 CMPP_DELIVER (command id 5): Msg_Id(8) Dest_Id(21) Service_Id(10) TP_pid(1) TP_udhi(1)
 * Msg_Fmt(1) Src_terminal_Id(21) Registered_Delivery(1) Msg_Length(1) Msg_Content Reserve(8). When
 * the low nibble of Registered_Delivery is 1 the content is a status report: Msg_Id(8) Stat(7)
 * Submit_time(10) Done_time(10) Dest_terminal_Id(21) SMSC_sequence(4), 60 bytes. Deliver3 is the
 * 3.0 form.
 */
public class CmppDeliver extends CmppPacket
{
	public long msgId;
	/** Dest_Id: the service code of the SP */
	public String destinationId;
	public String serviceId;
	public byte tpPid;
	public byte tpUdhi;
	public byte msgFmt;
	/** Src_terminal_Id: the mobile number */
	public String srcTerminalId;
	public byte registeredDelivery;
	/**
	 * Read as an unsigned byte, so 0 to 255; for a status report decodeBody keeps the wire value,
	 * but encodeBody writes 60 in its place.
	 */
	public int msgLength;
	public byte[] msgContent;
	/** 1 once the content was read from the wire */
	public int contentState;
	public String reserve;

	// status report (registered delivery 1)
	public long submitId;
	/** Stat, e.g. "DELIVRD" */
	public String stat;
	public String submitTime;
	public String doneTime;
	public String destTerminalId;
	public int smscSequence;

	// fee fields the converter carries with a delivered message (not on the wire)
	public String feeType;
	public String feeCode;
	public String feeTerminalId;

	public CmppDeliver()
	{
		super(5, 0);
	}

	/**
	 * The argument is the sequence.
	 */
	public CmppDeliver(int sequence)
	{
		super(5, sequence);
	}

	/**
	 * CmppConnection.createPacket uses this to take over the frame read so far, and decodeBody
	 * then reads the body from it.
	 */
	public CmppDeliver(CmppPacket model)
	{
		super(model);
	}

	public void finalize()
	{
		// Clears only the reference fields after the base cleanup; primitive fields keep their
		// values.
		super.finalize();
		destinationId = null;
		serviceId = null;
		srcTerminalId = null;
		msgContent = null;
		reserve = null;
		stat = null;
		submitTime = null;
		doneTime = null;
		destTerminalId = null;
		feeType = null;
		feeCode = null;
		feeTerminalId = null;
	}

	/**
	 * Field order and widths must match decodeBody.
	 */
	public void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		writeFixedString(destinationId, 21);
		writeFixedString(serviceId, 10);
		writeByte(tpPid);
		writeByte(tpUdhi);
		writeByte(msgFmt);
		writeFixedString(srcTerminalId, 21);
		writeByte(registeredDelivery);
		// The mask keeps only the low nibble, so 0x11 and 0x01 both give 1 and take the report
		// branch, while 0x02 gives 2 and writes message content; negative bytes test the same way
		// because sign extension touches only the high bits.
		if ((registeredDelivery & 0xf) == 1)
		{
			// Msg_Length of a report is its fixed size, 8 + 7 + 10 + 10 + 21 + 4 = 60 bytes,
			// whatever msgLength holds.
			writeByte(60);
			writeLong(submitId);
			writeFixedString(stat, 7);
			writeFixedString(submitTime, 10);
			writeFixedString(doneTime, 10);
			writeFixedString(destTerminalId, 21);
			writeInt(smscSequence);
		}
		else
		{
			writeByte(msgLength);
			// The content goes out as given, so msgLength written above must equal its length for
			// a reader to find Reserve at the right offset.
			writeBytes(msgContent);
		}
		writeFixedString(reserve, 8);
	}

	public void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		destinationId = readFixedString(21);
		serviceId = readFixedString(10);
		tpPid = readByte();
		tpUdhi = readByte();
		msgFmt = readByte();
		srcTerminalId = readFixedString(21);
		registeredDelivery = readByte();
		// Msg_Length comes before the branch because it sits ahead of the content in both forms;
		// the report branch reads its fields by fixed widths and does not use it.
		msgLength = readUnsignedByte();
		if ((registeredDelivery & 0xf) == 1)
		{
			submitId = readLong();
			stat = readFixedString(7);
			submitTime = readFixedString(10);
			doneTime = readFixedString(10);
			destTerminalId = readFixedString(21);
			smscSequence = readInt();
		}
		else
		{
			msgContent = readBytes(msgLength);
			contentState = 1;
		}
		// Reserve follows either branch, so a Msg_Length that differs from the real content shifts
		// this read.
		reserve = readFixedString(8);
	}

	/**
	 * The base state first, then the fields; readExternal reads them back in the same order.
	 */
	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		// The base state must come first because readExternal calls super.readExternal first;
		// every field below is read back in this exact order and type, with msgLength as a full
		// int rather than the wire byte.
		super.writeExternal(out);
		out.writeLong(msgId);
		ObjectSerializer.write(out, destinationId);
		ObjectSerializer.write(out, serviceId);
		out.writeByte(tpPid);
		out.writeByte(tpUdhi);
		out.writeByte(msgFmt);
		ObjectSerializer.write(out, srcTerminalId);
		out.writeByte(registeredDelivery);
		out.writeInt(msgLength);
		ObjectSerializer.write(out, msgContent);
		out.writeInt(contentState);
		ObjectSerializer.write(out, reserve);
		out.writeLong(submitId);
		ObjectSerializer.write(out, stat);
		ObjectSerializer.write(out, submitTime);
		ObjectSerializer.write(out, doneTime);
		ObjectSerializer.write(out, destTerminalId);
		out.writeInt(smscSequence);
		// The fee fields are kept here even though the wire body has no place for them.
		ObjectSerializer.write(out, feeType);
		ObjectSerializer.write(out, feeCode);
		ObjectSerializer.write(out, feeTerminalId);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		msgId = in.readLong();
		destinationId = (String)Deserializer.read(in);
		serviceId = (String)Deserializer.read(in);
		tpPid = in.readByte();
		tpUdhi = in.readByte();
		msgFmt = in.readByte();
		srcTerminalId = (String)Deserializer.read(in);
		registeredDelivery = in.readByte();
		msgLength = in.readInt();
		msgContent = (byte[])Deserializer.read(in);
		contentState = in.readInt();
		reserve = (String)Deserializer.read(in);
		submitId = in.readLong();
		stat = (String)Deserializer.read(in);
		submitTime = (String)Deserializer.read(in);
		doneTime = (String)Deserializer.read(in);
		destTerminalId = (String)Deserializer.read(in);
		smscSequence = in.readInt();
		feeType = (String)Deserializer.read(in);
		feeCode = (String)Deserializer.read(in);
		feeTerminalId = (String)Deserializer.read(in);
	}

	public void dump(PrintWriter writer)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append("CMPPDeliver.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_id = 0x").append(Hex.toHex(msgId)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tdestination_id = \"").append(destinationId).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tservice_id = \"").append(serviceId).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\ttp_pid = 0x").append(Hex.toHex(tpPid)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\ttp_udhi = 0x").append(Hex.toHex(tpUdhi)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_fmt = ").append(msgFmt).append(" (").append(Encoding.encodingName(msgFmt)).append(")").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tsrc_terminal_id = \"").append(srcTerminalId).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tregistered_delivery = ").append(registeredDelivery).append(" (").append(RegisteredDelivery.describe(registeredDelivery)).append(")").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tmsg_length = ").append(msgLength).append(Constants.LINE_SEPARATOR);
		// Same low-nibble test as encodeBody and decodeBody, so the listing shows the fields that
		// form carries.
		if ((registeredDelivery & 0xf) == 1)
		{
			printInfo.append("\tsubmit_id = 0x").append(Hex.toHex(submitId)).append(Constants.LINE_SEPARATOR);
			printInfo.append("\tstat = \"").append(stat).append("\"").append(Constants.LINE_SEPARATOR);
			printInfo.append("\tsubmit_time = \"").append(submitTime).append("\"").append(Constants.LINE_SEPARATOR);
			printInfo.append("\tdone_time = \"").append(doneTime).append("\"").append(Constants.LINE_SEPARATOR);
			printInfo.append("\tdest_terminal_id = \"").append(destTerminalId).append("\"").append(Constants.LINE_SEPARATOR);
			printInfo.append("\tsmsc_sequence = 0x").append(Hex.toHex(smscSequence)).append(Constants.LINE_SEPARATOR);
		}
		else
		{
			printInfo.append("\tmsg_content = 0x").append(Hex.toHex(msgContent)).append(Constants.LINE_SEPARATOR);
		}
		printInfo.append("\treserve = \"").append(reserve).append("\"").append(Constants.LINE_SEPARATOR);
		writer.print(printInfo.toString());
	}
}
