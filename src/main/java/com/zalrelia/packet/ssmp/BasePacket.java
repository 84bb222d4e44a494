package com.zalrelia.packet.ssmp;

import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

/**
 * Base of the SSMP packets (SSMP, SSMP2 and the table rows of the JSSMP/JSMIL sessions). On the
 * wire every packet starts with the header Total_Length(4) Command_Id(4) Sequence(4) Status(4),
 * big-endian; commandId, sequence and status hold the last three, SsmpConnection writes and reads
 * the length. Subclasses encode and decode their body in encodeBody/decodeBody. A response has the
 * top bit 0x80000000 set on its request's command id. Strings travel zero-terminated.
 */
public abstract class BasePacket extends Packet
{
	public BasePacket()
	{
		super();
	}

	/**
	 * The second argument is the sequence.
	 */
	public BasePacket(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	/**
	 * Writes the string followed by a zero byte; null is written as an empty string.
	 */
	protected final void writeText(String value)
	{
		writeString(value, (byte)0);
	}

	/**
	 * Reads a zero-terminated string; an empty string comes back as null.
	 */
	protected final String readText()
			throws PacketException
	{
		String value = readString((byte)0);
		return value.length() > 0 ? value : null;
	}
}
