package com.zalrelia.cngp;

/**
 * CNGP command id classes for the session role filters. Requests a session sends and waits on are
 * SUBMIT (2) from the SP side and DELIVER (3) from the ISMG side; their responses carry the top
 * bit 0x80000000. A client is the SP side, a server the ISMG side.
 */
public final class CngpCommands
{
	private CngpCommands()
	{
	}

	/**
	 * A request that waits for its response: SUBMIT or DELIVER, and ACTIVE_TEST (4) and EXIT (6),
	 * which the gateway answers when the peer sends them.
	 */
	public static boolean isSendable(int commandId)
	{
		return commandId == 2 || commandId == 3 || commandId == 4 || commandId == 6;
	}

	/** The response to a request of isSendable: the request's command id with the top bit set. */
	public static boolean isReceivable(int commandId)
	{
		return (commandId & 0x80000000) != 0 && isSendable(commandId & 0x7fffffff);
	}

	/** What an SP transmitter sends: SUBMIT. */
	public static boolean isClientTransmitterCommand(int commandId)
	{
		return commandId == 2;
	}

	/** What an SP receiver sends back: DELIVER_RESP. */
	public static boolean isClientReceiverCommand(int commandId)
	{
		return commandId == 0x80000003;
	}

	/** What an SP transceiver sends: SUBMIT and DELIVER_RESP. */
	public static boolean isClientTransceiverCommand(int commandId)
	{
		return isClientTransmitterCommand(commandId) || isClientReceiverCommand(commandId);
	}

	/** What an ISMG transmitter session sends back: SUBMIT_RESP. */
	public static boolean isServerTransmitterCommand(int commandId)
	{
		return commandId == 0x80000002;
	}

	/** What an ISMG receiver session sends: DELIVER (messages and status reports). */
	public static boolean isServerReceiverCommand(int commandId)
	{
		return commandId == 3;
	}

	/** What an ISMG transceiver session sends: SUBMIT_RESP and DELIVER. */
	public static boolean isServerTransceiverCommand(int commandId)
	{
		return isServerTransmitterCommand(commandId) || isServerReceiverCommand(commandId);
	}
}
