/*
 * Models a deliver packet that carries either a short message or, when bit 0 of messageMode is
 * set, a receipt made of a message id, a status and two times. isValid checks field lengths and
 * the data coding before calling the parent check. encodeBody and decodeBody write and read the
 * same field order and branch on the same bit. writeExternal and readExternal serialise every
 * field in one fixed order whatever the mode, and dump follows the same mode branch.
 */
package com.zalrelia.smias;

import com.zalrelia.Logger;
import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.codec.SmsCharsetType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class SmiasDeliver extends ResponsePacket
{
	/**
	 * isValid rejects 21 characters or more, so at most 20 pass.
	 */
	public String sourceAddress;
	/**
	 * Also limited to 20 characters by isValid.
	 */
	public String destinationAddress;
	/**
	 * isValid rejects 11 characters or more, so at most 10 pass.
	 */
	public String serviceType;
	public byte protocolId;
	/**
	 * Only 0 and 1 pass isValid. Bit 0 decides whether the body holds a receipt or a short
	 * message.
	 */
	public byte messageMode;
	public byte priority;
	public byte dataCoding;
	/**
	 * Kept as an int but sent as one byte. decode reads it unsigned, so any value from 0 to 255
	 * survives a round trip.
	 */
	public int smLength;
	/**
	 * Used by the body methods only when bit 0 of messageMode is clear, but writeExternal always
	 * serialises it.
	 */
	public byte[] shortMessage;
	/**
	 * This and the next three fields form the receipt and are used by the body methods only when
	 * bit 0 of messageMode is set.
	 */
	public String messageId;
	public String status;
	public String submitTime;
	public String doneTime;

	public SmiasDeliver()
	{
		// A deliver packet built this way starts with sequence number 0.
		super(0x00000005, 0);
	}

	public SmiasDeliver(ResponsePacket packet)
	{
		super(packet);
	}

	public final void finalize()
	{
		super.finalize();

		sourceAddress = null;
		destinationAddress = null;
		serviceType = null;
		shortMessage = null;
		messageId = null;
		status = null;
		submitTime = null;
		doneTime = null;
	}

	public final boolean isValid()
	{
		// The checks run in this order, and the first failure is logged and returned. A null
		// string passes every length check.
		if (destinationAddress != null && destinationAddress.length() >= 21)
		{
			Logger.log("SMIASDeliver.isValid : invalid destination_address !", 17179869184L, "SMIAS_DELIVER");
			return false;
		}
		if (serviceType != null && serviceType.length() >= 11)
		{
			Logger.log("SMIASDeliver.isValid : invalid service_type !", 17179869184L, "SMIAS_DELIVER");
			return false;
		}
		if (dataCoding != 0 && dataCoding != 3 && dataCoding != 4 && dataCoding != 8 && dataCoding != 15)
		{
			Logger.log("SMIASDeliver.isValid : data_coding is not defined in CMPP !", 17179869184L, "SMIAS_DELIVER");
			return false;
		}
		if (sourceAddress != null && sourceAddress.length() >= 21)
		{
			Logger.log("SMIASDeliver.isValid : invalid source_address !", 17179869184L, "SMIAS_DELIVER");
			return false;
		}
		// messageMode is a signed byte, so any value above 0x7F reads as negative and fails the
		// first test.
		if (messageMode < 0x00 || messageMode > 0x01)
		{
			Logger.log("SMIASDeliver.isValid : invalid message_mode !", 17179869184L, "SMIAS_DELIVER");
			return false;
		}
		// In receipt mode the short message fields are not checked, and in short message mode the
		// receipt fields are not checked.
		if ((messageMode & 0x01) == 0x01)
		{
			if (messageId != null && messageId.length() > 64)
			{
				Logger.log("SMIASDeliver.isValid : invalid message_id !", 17179869184L, "SMIAS_DELIVER");
				return false;
			}
			if (status != null && status.length() > 7)
			{
				Logger.log("SMIASDeliver.isValid : invalid status !", 17179869184L, "SMIAS_DELIVER");
				return false;
			}
			if (submitTime != null && submitTime.length() > 12)
			{
				Logger.log("SMIASDeliver.isValid : invalid submit_time !", 17179869184L, "SMIAS_DELIVER");
				return false;
			}
			if (doneTime != null && doneTime.length() > 12)
			{
				Logger.log("SMIASDeliver.isValid : invalid done_time !", 17179869184L, "SMIAS_DELIVER");
				return false;
			}
		}
		else
		{
			// Coding 0 caps at 160, codings 8 and 15 at 140. Every coding must fit the one-byte
			// length field.
			if (smLength < 0 || smLength > 255 || (dataCoding == 0 && smLength > 160) || ((dataCoding == 8 || dataCoding == 15) && smLength > 140))
			{
				Logger.log("SMIASDeliver.isValid : invalid sm_length !", 17179869184L, "SMIAS_DELIVER");
				return false;
			}
			// A null shortMessage skips this comparison. A non-null array must match smLength
			// exactly; for example, smLength 5 with a 4-byte array fails.
			if (shortMessage != null && shortMessage.length != smLength)
			{
				Logger.log("SMIASDeliver.isValid : invalid short_message !", 17179869184L, "SMIAS_DELIVER");
				return false;
			}
		}

		// The parent's check runs only after every field here has passed.
		return super.isValid();
	}

	public final void encodeBody() throws PacketException
	{
		// The field order here must match decodeBody exactly.
		writeTerminatedString(sourceAddress, (byte)0);
		writeTerminatedString(destinationAddress, (byte)0);
		writeTerminatedString(serviceType, (byte)0);

		writeByte(protocolId);

		writeByte(messageMode);

		writeByte(priority);

		writeByte(dataCoding);

		// The cast keeps the low eight bits. For example, 200 goes out as byte 0xC8 and
		// readUnsignedByte returns 200, which is why isValid caps smLength at 255.
		writeByte((byte)smLength);

		if ((messageMode & 0x01) == 0x01)
		{
			// receipt fields are tab separated, the last one is null terminated
			writeTerminatedString(messageId, (byte)9);
			writeTerminatedString(status, (byte)9);
			writeTerminatedString(submitTime, (byte)9);
			writeTerminatedString(doneTime, (byte)0);
		}
		else
		{
			// The reader takes exactly smLength bytes, so the array length must equal smLength, as
			// isValid requires.
			writeBytes(shortMessage);
		}
	}

	public final void decodeBody() throws PacketException
	{
		sourceAddress = readTerminatedString((byte)0);

		destinationAddress = readTerminatedString((byte)0);

		serviceType = readTerminatedString((byte)0);

		protocolId = readByte();

		messageMode = readByte();

		priority = readByte();

		dataCoding = readByte();

		// Read unsigned so that lengths from 128 to 255 do not turn negative before readBytes.
		smLength = readUnsignedByte();

		// Uses the same bit test as encodeBody, so both sides pick the same layout for a given
		// messageMode.
		if ((messageMode & 0x01) == 0x01)
		{
			messageId = readTerminatedString((byte)9);
			status = readTerminatedString((byte)9);
			submitTime = readTerminatedString((byte)9);
			doneTime = readTerminatedString((byte)0);
		}
		else
		{
			// Consumes exactly smLength bytes. In receipt mode shortMessage is not touched and
			// keeps its earlier value.
			shortMessage = readBytes(smLength);
		}
	}

	public final void writeExternal(ObjectOutput output) throws IOException
	{
		// The parent's fields go first, and readExternal reads them first as well.
		super.writeExternal(output);

		ObjectSerializer.write(output, sourceAddress);
		ObjectSerializer.write(output, destinationAddress);
		ObjectSerializer.write(output, serviceType);
		output.writeByte(protocolId);
		output.writeByte(messageMode);
		output.writeByte(priority);
		output.writeByte(dataCoding);
		// Unlike the wire body, serialisation keeps smLength as a full int.
		output.writeInt(smLength);
		// Receipt and short message fields are all written whatever the mode, so a deserialised
		// packet keeps every value the sender held.
		ObjectSerializer.write(output, messageId);
		ObjectSerializer.write(output, status);
		ObjectSerializer.write(output, submitTime);
		ObjectSerializer.write(output, doneTime);
		ObjectSerializer.write(output, shortMessage);
	}

	public final void readExternal(ObjectInput input) throws IOException
	{
		super.readExternal(input);

		// The order and casts must mirror writeExternal exactly; otherwise a value lands in the
		// wrong field or the cast fails.
		sourceAddress = (String)Deserializer.read(input);
		destinationAddress = (String)Deserializer.read(input);
		serviceType = (String)Deserializer.read(input);
		protocolId = input.readByte();
		messageMode = input.readByte();
		priority = input.readByte();
		dataCoding = input.readByte();
		smLength = input.readInt();
		messageId = (String)Deserializer.read(input);
		status = (String)Deserializer.read(input);
		submitTime = (String)Deserializer.read(input);
		doneTime = (String)Deserializer.read(input);
		shortMessage = (byte[])Deserializer.read(input);
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append("SMIASDeliver.dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tsource_address = \"").append(sourceAddress).append("\"");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tdestination_address = \"").append(destinationAddress).append("\"");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tservice_type = \"").append(serviceType).append("\"");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tprotocol_id = 0x").append(Hex.toHex(protocolId));
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmessage_mode = 0x").append(Hex.toHex(messageMode));
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tpriority = 0x").append(Hex.toHex(priority));
		builder.append(Constants.LINE_SEPARATOR);
		// Prints the coding in decimal, followed by the name SmsCharsetType gives for it.
		builder.append("\tdata_coding = ").append(dataCoding).append(" (").append(SmsCharsetType.nameOf(dataCoding)).append(")");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tsm_length = ").append(smLength);
		builder.append(Constants.LINE_SEPARATOR);

		if ((messageMode & 0x01) == 0x01)
		{
			builder.append("\tmessage_id = 0x").append(messageId);
			builder.append(Constants.LINE_SEPARATOR);
			builder.append("\tstatus = \"").append(status).append("\"");
			builder.append(Constants.LINE_SEPARATOR);
			builder.append("\tsubmit_time = \"").append(submitTime).append("\"");
			builder.append(Constants.LINE_SEPARATOR);
			builder.append("\tdone_time = \"").append(doneTime).append("\"");
			builder.append(Constants.LINE_SEPARATOR);
		}
		else
		{
			builder.append("\tshort_message = 0x").append(Hex.toHex(shortMessage));
			builder.append(Constants.LINE_SEPARATOR);
		}

		writer.print(builder.toString());
	}
}
