package com.zalrelia.smias;

import java.io.PrintWriter;

/**
 * Body-less response. A new one always starts with sequence number 0, since there is no sequence
 * number constructor.
 */
public final class SmiasNackResponse extends SmiasPacket
{
	public SmiasNackResponse()
	{
		super(0x80000000, 0);
	}

	public SmiasNackResponse(SmiasPacket packet)
	{
		super(packet);
	}

	public final void encode()
	{
	}

	public final void decode()
	{
	}

	public final void dump(PrintWriter writer)
	{
		writer.println("SMIASNackResponse.dump : no parameters !");
	}
}
