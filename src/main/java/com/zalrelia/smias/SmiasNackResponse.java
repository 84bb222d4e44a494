/*
 * Models a nack response with no body and a fixed command id. There is no constructor that takes a
 * sequence number, so a newly built one starts at zero.
 */
package com.zalrelia.smias;

import java.io.PrintWriter;

public final class SmiasNackResponse extends ResponsePacket
{
	public SmiasNackResponse()
	{
		super(0x80000000, 0);
	}

	public SmiasNackResponse(ResponsePacket packet)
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
		writer.println("SMIASNackResponse.dump : no parameters !");
	}
}
