package com.zalrelia.cmpp;

import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * CMPP 3.0 CMPP_DELIVER_RESP (command id 0x80000005): Msg_Id(8) Result(4); 2.0 has a one-byte
 * Result.
 */
public final class DeliverReport extends DeliverResponse
{
	public DeliverReport()
	{
		super();
	}

	/**
	 * The argument is the sequence of the DELIVER being answered.
	 */
	public DeliverReport(int sequence)
	{
		super(sequence);
	}

	public DeliverReport(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		writeInt(result);
	}

	public final void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		result = readInt();
	}

	public final void dump(PrintWriter writer)
	{
		dumpNamed("CMPP3DeliverResponse", writer);
	}
}
