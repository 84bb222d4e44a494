package com.zalrelia.packet.sgip;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * SGIP 1.2 Report (command id 5): SubmitSequenceNumber(12: node id, MMDDhhmmss, counter)
 * ReportType(1) UserNumber(21) State(1) ErrorCode(1) Reserve(8). State 0 delivered, 1 waiting,
 * 2 failed. Only reports on a Submit (ReportType 0) are made; the type is skipped on reading. The
 * SP number and the header sequence travel with the packet only.
 */
public class ReportRequest extends Response
{
	/** SubmitSequenceNumber: node id, MMDDhhmmss, counter */
	public int submitNodeId;
	public int submitSeqHigh;
	public int submitSeqLow;
	/** UserNumber: the mobile number */
	public String userNumber;
	public byte state;
	public byte errorCode;
	/** Reserve */
	public String text;

	// not on the wire
	/** SP number */
	public String altNumber;
	public int headerSeq;

	public ReportRequest()
	{
		super(5, 0);
	}

	public ReportRequest(Response packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();
		userNumber = altNumber = text = null;
	}

	/**
	 * Field order and widths must match decodeBody.
	 */
	public void encodeBody()
			throws PacketException
	{
		writeInt(submitNodeId);
		writeInt(submitSeqHigh);
		writeInt(submitSeqLow);
		writeByte(0);
		writeFixedString(userNumber, 21);
		writeByte(state);
		writeByte(errorCode);
		writeFixedString(text, 8);
	}

	public void decodeBody()
			throws PacketException
	{
		submitNodeId = readInt();
		submitSeqHigh = readInt();
		submitSeqLow = readInt();
		readByte();
		userNumber = readFixedString(21);
		state = readByte();
		errorCode = readByte();
		text = readFixedString(8);
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeInt(submitNodeId);
		out.writeInt(submitSeqHigh);
		out.writeInt(submitSeqLow);
		ObjectSerializer.write(out, userNumber);
		out.writeByte(state);
		out.writeByte(errorCode);
		ObjectSerializer.write(out, text);
		ObjectSerializer.write(out, altNumber);
		out.writeInt(headerSeq);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		submitNodeId = in.readInt();
		submitSeqHigh = in.readInt();
		submitSeqLow = in.readInt();
		userNumber = (String)Deserializer.read(in);
		state = in.readByte();
		errorCode = in.readByte();
		text = (String)Deserializer.read(in);
		altNumber = (String)Deserializer.read(in);
		headerSeq = in.readInt();
	}
}
