/*
 * Models a connect response with no body. encodeBody and decodeBody do nothing, so only the fixed
 * command id and the sequence number, zero by default, go on the wire.
 */
package com.zalrelia.smias;

import java.io.PrintWriter;

public final class SmiasConnectResponse extends ResponsePacket
{
	public SmiasConnectResponse()
	{
		super(0x80000001, 0);
	}

	public SmiasConnectResponse(int sequenceNumber)
	{
		super(0x80000001, sequenceNumber);
	}

	public SmiasConnectResponse(ResponsePacket packet)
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
		writer.println("SMIASConnectResponse.dump : no parameters !");
	}
}
