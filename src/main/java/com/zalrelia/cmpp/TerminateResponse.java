/*
 * Terminate response with no body fields; encode and decode are empty and dump prints a fixed
 * line.
 */
package com.zalrelia.cmpp;

import java.io.PrintWriter;

/**
 * Name: TerminateResponse
 */

public final class TerminateResponse extends CmppPacket
{
	/**
	 * -2147483646 is 0x80000002, the terminate id 2 with the top bit set.
	 */
	public TerminateResponse()
	{
		// CMPP_TERMINATE_RESP command id
		super(-2147483646, 0);
	}

	public TerminateResponse(int sequence)
	{
		super(-2147483646, sequence);
	}

	public TerminateResponse(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
	{
	}

	public final void decodeBody()
	{
	}

	public final void dump(PrintWriter writer)
	{
		writer.println("CMPPTerminateResponse.dump : no parameters !");
	}
}
