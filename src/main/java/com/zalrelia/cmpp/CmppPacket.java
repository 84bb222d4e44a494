package com.zalrelia.cmpp;

import com.zalrelia.packet.Packet;

/**
 * Base of the CMPP 2.0/3.0 packets. On the wire every packet starts with the 12-byte header
 * Total_Length(4) Command_Id(4) Sequence_Id(4), big-endian; commandId and sequence hold the last
 * two, CmppConnection writes and reads the length. Subclasses encode and decode their body in
 * encodeBody/decodeBody. A response has the top bit 0x80000000 set on its request's command id.
 */
public abstract class CmppPacket extends Packet
{
	/** length of the header: Total_Length, Command_Id, Sequence_Id */
	public static final int HEADER_LENGTH = 12;

	public CmppPacket()
	{
		super();
	}

	/**
	 * The second argument is the sequence.
	 */
	public CmppPacket(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	/**
	 * Takes over the header and the buffer of a decoded header packet, so the body can be decoded
	 * next.
	 */
	public CmppPacket(CmppPacket packet)
	{
		super(packet);
	}
}
