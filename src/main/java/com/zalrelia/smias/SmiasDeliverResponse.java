/*
 * Models a deliver response with no body. Its command id is SmiasDeliver's 0x00000005 with the
 * high bit set, and only that id and the sequence number, zero by default, go on the wire.
 */
package com.zalrelia.smias;

import java.io.PrintWriter;

public final class SmiasDeliverResponse extends ResponsePacket
{
	public SmiasDeliverResponse()
	{
		super(0x80000005, 0);
	}

	public SmiasDeliverResponse(int sequenceNumber)
	{
		super(0x80000005, sequenceNumber);
	}

	public SmiasDeliverResponse(ResponsePacket packet)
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
		writer.println("SMIASDeliverResponse.dump : no parameters !");
	}
}
