/*
 * Models an active-test response with no body. encodeBody and decodeBody do nothing, so the packet
 * is just its header: a fixed command id and a sequence number, which is zero unless one is given.
 */
package com.zalrelia.smias;

import java.io.PrintWriter;

public final class SmiasActiveTestResponse extends ResponsePacket
{
	public SmiasActiveTestResponse()
	{
		super(0x80000008, 0);
	}

	public SmiasActiveTestResponse(int sequenceNumber)
	{
		super(0x80000008, sequenceNumber);
	}

	public SmiasActiveTestResponse(ResponsePacket packet)
	{
		super(packet);
	}

	public final void encodeBody()
	{
	}

	public final void decodeBody()
	{
	}

	public final void dump(PrintWriter writer)
	{
		writer.println("SMIASActiveTestResponse.dump : no parameters !");
	}
}
