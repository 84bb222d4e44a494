/*
 * Terminate packet with command id 2 and no body fields: encodeBody and decodeBody do nothing, and
 * dump prints a fixed line.
 */
package com.zalrelia.cmpp;

import java.io.PrintWriter;

/**
 * Name: Terminate
 */

public final class Terminate extends CmppPacket
{

	public Terminate()
	{
		// CMPP_TERMINATE command id
		super(2, 0);
	}

	public Terminate(CmppPacket model)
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
		writer.println("CMPPTerminate.dump : no parameters !");
	}
}
