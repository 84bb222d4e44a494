package com.zalrelia.cmpp;

import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * CMPP_QUERY_RESP (command id 0x80000006): Time(8) Query_Type(1) Query_Code(10) and eight 4-byte
 * counters (MT_TLMsg, MT_Tlusr, MT_Scs, MT_WT, MT_FL, MO_Scs, MO_WT, MO_FL). The center keeps no
 * such statistics, so the fields go out empty and the counters as 0.
 */
public final class CmppQuery extends CmppPacket
{
	public CmppQuery()
	{
		super(0x80000006, 0);
	}

	/**
	 * The argument is the sequence of the QUERY being answered.
	 */
	public CmppQuery(int sequence)
	{
		super(0x80000006, sequence);
	}

	public CmppQuery(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeFixedString(null, 8);
		writeByte(0);
		writeFixedString(null, 10);
		for (int i = 0; i < 8; i++)
		{
			writeInt(0);
		}
	}

	public final void dump(PrintWriter writer)
	{
		writer.println("CMPPQueryResponse.dump : no parameters !");
	}
}
