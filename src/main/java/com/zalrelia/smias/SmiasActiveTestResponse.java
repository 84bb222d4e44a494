package com.zalrelia.smias;

import java.io.PrintWriter;

/**
 * Active test response with no body. It is identified only by command 0x80000008 and the sequence
 * number passed to the superclass.
 */
public final class SmiasActiveTestResponse extends SmiasPacket
{
	public SmiasActiveTestResponse()
	{
		super(0x80000008, 0);
	}

	public SmiasActiveTestResponse(int sequenceNumber)
	{
		super(0x80000008, sequenceNumber);
	}

	public SmiasActiveTestResponse(SmiasPacket packet)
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
		writer.println("SMIASActiveTestResponse.dump : no parameters !");
	}
}
