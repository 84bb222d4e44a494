package com.zalrelia.cngp;

/**
 * Message type the gateway records for a CNGP command: the request command the message travels
 * as, so a response maps to its request (0x80000002 gives 2).
 */
public final class CngpCommandType
{
	private CngpCommandType()
	{
	}

	public static int toMessageType(int commandId)
	{
		return commandId & 0x7fffffff;
	}
}
