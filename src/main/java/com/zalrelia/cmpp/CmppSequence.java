package com.zalrelia.cmpp;

/**
 * CMPP command id classes for the session role filters, and the sequence numbers the converters
 * give new requests. Requests a session sends are SUBMIT (4) from the SP side and DELIVER (5) from
 * the ISMG side; their responses carry the top bit 0x80000000.
 */
public final class CmppSequence
{
	// last sequence handed out by forCommand
	private static int sequence = 0;

	private CmppSequence()
	{
	}

	/**
	 * Next sequence (1 .. 0x7fffffff, then 1 again) for a new request of the given command; one
	 * counter serves every command, so sequences stay unique on a link.
	 */
	public static synchronized int forCommand(int commandId)
	{
		if (++sequence <= 0)
		{
			sequence = 1;
		}
		return sequence;
	}

	/**
	 * A request that waits for its response (the session's "sendable" class: it takes the
	 * session's sequence, and one from the peer goes to the gateway for its answer): TERMINATE,
	 * SUBMIT, DELIVER, QUERY, CANCEL, ACTIVE_TEST, FWD.
	 */
	public static boolean isSubmitType(int commandId)
	{
		return commandId == 2 || (commandId >= 4 && commandId <= 9);
	}

	/**
	 * The response to a request of isSubmitType that goes through the session's transactor (the
	 * session's "receivable" class); TERMINATE_RESP is not one, logout reads it itself.
	 */
	public static boolean isDeliverType(int commandId)
	{
		return commandId >= 0x80000004 && commandId <= 0x80000009;
	}

	/** What an SP transmitter sends: SUBMIT. */
	public static boolean isMtType(int commandId)
	{
		return commandId == 4;
	}

	/** What an ISMG transmitter session sends back: SUBMIT_RESP. */
	public static boolean isMoType(int commandId)
	{
		return commandId == 0x80000004;
	}

	/** What an SP receiver sends back: DELIVER_RESP. */
	public static boolean isReportType(int commandId)
	{
		return commandId == 0x80000005;
	}

	/** What an ISMG receiver session sends: DELIVER (messages and status reports). */
	public static boolean isStatusReportType(int commandId)
	{
		return commandId == 5;
	}

	/** What an SP transceiver sends: SUBMIT and DELIVER_RESP. */
	public static boolean isQueryType(int commandId)
	{
		return isMtType(commandId) || isReportType(commandId);
	}

	/** What an ISMG transceiver session sends: SUBMIT_RESP and DELIVER. */
	public static boolean isResponseType(int commandId)
	{
		return isMoType(commandId) || isStatusReportType(commandId);
	}
}
