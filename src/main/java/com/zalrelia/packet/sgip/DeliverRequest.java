package com.zalrelia.packet.sgip;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * SGIP 1.2 Deliver (command id 4): UserNumber(21) SPNumber(21) TP_pid(1) TP_udhi(1)
 * MessageCoding(1) MessageLength(4) MessageContent Reserve(8). TP_pid is not carried by the
 * gateway: it goes out as 0 and is skipped on reading. The message type and the header sequence
 * travel with the packet only, not on the wire.
 */
public class DeliverRequest extends Response
{
	/** UserNumber: the mobile number */
	public String userNumber;
	/** SPNumber */
	public String altNumber;
	/** TP_udhi */
	public byte esmFlag;
	/** MessageCoding */
	public byte dataCoding;
	public int messageLength;
	public byte[] messageContent;
	/** Reserve */
	public String text;

	// not on the wire
	public byte smsType;
	public int headerSeq;

	public DeliverRequest()
	{
		super(4, 0);
	}

	public DeliverRequest(Response packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();
		userNumber = altNumber = text = null;
		messageContent = null;
	}

	/**
	 * Field order and widths must match decodeBody.
	 */
	public void encodeBody()
			throws PacketException
	{
		writeFixedString(userNumber, 21);
		writeFixedString(altNumber, 21);
		writeByte(0);
		writeByte(esmFlag);
		writeByte(dataCoding);
		writeInt(messageLength);
		writeBytes(messageContent);
		writeFixedString(text, 8);
	}

	public void decodeBody()
			throws PacketException
	{
		userNumber = readFixedString(21);
		altNumber = readFixedString(21);
		readByte();
		esmFlag = readByte();
		dataCoding = readByte();
		messageLength = readInt();
		messageContent = readBytes(messageLength);
		text = readFixedString(8);
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		ObjectSerializer.write(out, userNumber);
		ObjectSerializer.write(out, altNumber);
		out.writeByte(esmFlag);
		out.writeByte(dataCoding);
		out.writeInt(messageLength);
		ObjectSerializer.write(out, messageContent);
		ObjectSerializer.write(out, text);
		out.writeByte(smsType);
		out.writeInt(headerSeq);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		userNumber = (String)Deserializer.read(in);
		altNumber = (String)Deserializer.read(in);
		esmFlag = in.readByte();
		dataCoding = in.readByte();
		messageLength = in.readInt();
		messageContent = (byte[])Deserializer.read(in);
		text = (String)Deserializer.read(in);
		smsType = in.readByte();
		headerSeq = in.readInt();
	}
}
