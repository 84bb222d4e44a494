/*
 * Carries an SGIP Submit between its wire form and Java serialization. encodeBody and decodeBody
 * map the public fields to the fixed-width body in one shared order, after the header that
 * Response handles. writeExternal and readExternal carry the same fields plus feeUserType and
 * headerSeq, but not the three zero bytes. Adding or moving a field therefore means editing all
 * four methods in step.
 */
package com.zalrelia.packet.sgip;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * SGIP 1.2 Submit (command id 3): SPNumber(21) ChargeNumber(21) UserCount(1) UserNumber(21 each)
 * CorpId(5) ServiceType(10) FeeType(1) FeeValue(6) GivenValue(6) AgentFlag(1) MorelatetoMTFlag(1)
 * Priority(1) ExpireTime(16) ScheduleTime(16) ReportFlag(1) TP_pid(1) TP_udhi(1) MessageCoding(1)
 * MessageType(1) MessageLength(4) MessageContent Reserve(8). Priority, ReportFlag and TP_pid are
 * not carried by the gateway: they go out as 0 and are skipped on reading. The fee user type and
 * the header sequence travel with the packet only, not on the wire.
 */
public class SubmitRequest extends Response
{
	public String spNumber;
	public String chargeNumber;
	/**
	 * The number of 21-byte user numbers on the wire; encodeBody follows this count, not
	 * destNumbers.length.
	 */
	public byte destCount;
	public String[] destNumbers;
	public String corpId;
	public String serviceType;
	public byte feeType;
	public String feeValue;
	public String givenValue;
	public byte agentFlag;
	/** MorelatetoMTFlag */
	public byte moRelated;
	/** ExpireTime */
	public String validTime;
	/** ScheduleTime */
	public String atTime;
	/** TP_udhi */
	public byte esmFlag;
	/** MessageCoding */
	public byte dataCoding;
	/** MessageType */
	public byte smsType;
	/**
	 * Kept apart from messageContent; decodeBody reads exactly this many content bytes.
	 */
	public int messageLength;
	public byte[] messageContent;
	/** Reserve */
	public String text;

	// not on the wire
	public int feeUserType;
	public int headerSeq;

	public SubmitRequest()
	{
		// Command id 3 with counter 0; nodeId and seqHigh stay 0 until set.
		super(3, 0);
	}

	public SubmitRequest(Response packet)
	{
		super(packet);
	}

	/**
	 * Drops the string and array references after the base cleanup; the byte and int fields keep
	 * their values.
	 */
	public void finalize()
	{
		super.finalize();
		spNumber = chargeNumber = corpId = serviceType = null;
		feeValue = givenValue = validTime = atTime = text = null;
		destNumbers = null;
		messageContent = null;
	}

	/**
	 * Field order and widths must match decodeBody.
	 */
	public void encodeBody()
			throws PacketException
	{
		writeFixedString(spNumber, 21);
		writeFixedString(chargeNumber, 21);
		writeByte(destCount);
		// The mask reads the count as unsigned, so a byte of -56 means 200 numbers, or 200 × 21 =
		// 4200 bytes.
		for (int i = 0; i < (destCount & 0xFF); i++)
		{
			// A missing entry, or a null destNumbers, is written as null in its 21-byte slot;
			// extra array entries beyond destCount are not written.
			writeFixedString(destNumbers != null && i < destNumbers.length ? destNumbers[i] : null, 21);
		}
		writeFixedString(corpId, 5);
		writeFixedString(serviceType, 10);
		writeByte(feeType);
		writeFixedString(feeValue, 6);
		writeFixedString(givenValue, 6);
		writeByte(agentFlag);
		writeByte(moRelated);
		writeByte(0);
		writeFixedString(validTime, 16);
		writeFixedString(atTime, 16);
		// These two zeros fill the ReportFlag and TP_pid slots, so TP_udhi stays at its offset.
		writeByte(0);
		writeByte(0);
		writeByte(esmFlag);
		writeByte(dataCoding);
		writeByte(smsType);
		// Written from the field, while writeBytes writes the whole array, so a length that
		// differs from messageContent.length shifts Reserve for the reader.
		writeInt(messageLength);
		writeBytes(messageContent);
		writeFixedString(text, 8);
	}

	public void decodeBody()
			throws PacketException
	{
		spNumber = readFixedString(21);
		chargeNumber = readFixedString(21);
		destCount = readByte();
		// The count is read unsigned, up to 255; a count of 0 gives an empty array, not null.
		destNumbers = new String[destCount & 0xFF];
		for (int i = 0; i < destNumbers.length; i++)
		{
			destNumbers[i] = readFixedString(21);
		}
		corpId = readFixedString(5);
		serviceType = readFixedString(10);
		feeType = readByte();
		feeValue = readFixedString(6);
		givenValue = readFixedString(6);
		agentFlag = readByte();
		moRelated = readByte();
		// Skips the Priority byte; its value is dropped.
		readByte();
		validTime = readFixedString(16);
		atTime = readFixedString(16);
		// These two reads skip ReportFlag and TP_pid.
		readByte();
		readByte();
		esmFlag = readByte();
		dataCoding = readByte();
		smsType = readByte();
		messageLength = readInt();
		// The length comes from the wire; exactly that many bytes are consumed before the 8-byte
		// Reserve.
		messageContent = readBytes(messageLength);
		text = readFixedString(8);
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		// The header fields come first through Response, then the body fields in the order
		// readExternal reads them.
		super.writeExternal(out);
		ObjectSerializer.write(out, spNumber);
		ObjectSerializer.write(out, chargeNumber);
		// Here destNumbers travels as a whole array, so after a round trip destCount and the array
		// length can still differ.
		out.writeByte(destCount);
		ObjectSerializer.write(out, destNumbers);
		ObjectSerializer.write(out, corpId);
		ObjectSerializer.write(out, serviceType);
		out.writeByte(feeType);
		ObjectSerializer.write(out, feeValue);
		ObjectSerializer.write(out, givenValue);
		out.writeByte(agentFlag);
		out.writeByte(moRelated);
		ObjectSerializer.write(out, validTime);
		ObjectSerializer.write(out, atTime);
		out.writeByte(esmFlag);
		out.writeByte(dataCoding);
		out.writeByte(smsType);
		out.writeInt(messageLength);
		ObjectSerializer.write(out, messageContent);
		ObjectSerializer.write(out, text);
		// These two ints go last and exist only in this serialized form.
		out.writeInt(feeUserType);
		out.writeInt(headerSeq);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		// Must mirror writeExternal read for read; each cast expects the type that was written at
		// that position.
		super.readExternal(in);
		spNumber = (String)Deserializer.read(in);
		chargeNumber = (String)Deserializer.read(in);
		destCount = in.readByte();
		destNumbers = (String[])Deserializer.read(in);
		corpId = (String)Deserializer.read(in);
		serviceType = (String)Deserializer.read(in);
		feeType = in.readByte();
		feeValue = (String)Deserializer.read(in);
		givenValue = (String)Deserializer.read(in);
		agentFlag = in.readByte();
		moRelated = in.readByte();
		validTime = (String)Deserializer.read(in);
		atTime = (String)Deserializer.read(in);
		esmFlag = in.readByte();
		dataCoding = in.readByte();
		smsType = in.readByte();
		messageLength = in.readInt();
		messageContent = (byte[])Deserializer.read(in);
		text = (String)Deserializer.read(in);
		feeUserType = in.readInt();
		headerSeq = in.readInt();
	}
}
