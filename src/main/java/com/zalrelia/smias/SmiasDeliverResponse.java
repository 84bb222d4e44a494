package com.zalrelia.smias;

import java.io.PrintWriter;

/**
 * Deliver response with no body. It is identified only by command 0x80000005 and the sequence
 * number passed to the superclass.
 */
public final class SmiasDeliverResponse extends SmiasPacket
{
	public SmiasDeliverResponse()
	{
		super(0x80000005, 0);
	}

	public SmiasDeliverResponse(int sequenceNumber)
	{
		super(0x80000005, sequenceNumber);
	}

	public SmiasDeliverResponse(SmiasPacket packet)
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
		writer.println("SMIASDeliverResponse.dump : no parameters !");
	}
}
