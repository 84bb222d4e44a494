package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 command id classes for the session role filters. The messages are Submit (3) from the
 * SP side (client sessions) and Deliver (4) and Report (5) from the SMG side (server sessions);
 * their responses carry the top bit 0x80000000. Export uses the role table of
 * SgipSession.matchesSessionType, import is its mirror.
 */
public final class PacketTypes
{
	private PacketTypes()
	{
	}

	/**
	 * A request that waits for its response: Submit, Deliver or Report, and Unbind, which an
	 * established link passes to the gateway to answer (SgipGateway.getResponse).
	 */
	public static boolean isMessageType(int commandId)
	{
		return commandId == 2 || commandId == 3 || commandId == 4 || commandId == 5;
	}

	/** The response to a request of isMessageType. */
	public static boolean isRequestType(int commandId)
	{
		return commandId == 0x80000003 || commandId == 0x80000004 || commandId == 0x80000005;
	}

	/** What an SP transmitter sends: Submit. */
	public static boolean isTransmitterType(int commandId)
	{
		return commandId == 3;
	}

	/** What an SMG transmitter session sends back: Submit_Resp. */
	public static boolean isSubmitType(int commandId)
	{
		return commandId == 0x80000003;
	}

	/** What an SP receiver sends back: Deliver_Resp and Report_Resp. */
	public static boolean isDeliverType(int commandId)
	{
		return commandId == 0x80000004 || commandId == 0x80000005;
	}

	/** What an SMG receiver session sends: Deliver and Report. */
	public static boolean isReceiverType(int commandId)
	{
		return commandId == 4 || commandId == 5;
	}

	/** What an SP transceiver sends: Submit, Deliver_Resp and Report_Resp. */
	public static boolean isReportType(int commandId)
	{
		return isTransmitterType(commandId) || isDeliverType(commandId);
	}

	/** What an SMG transceiver session sends: Submit_Resp, Deliver and Report. */
	public static boolean isTransceiverType(int commandId)
	{
		return isSubmitType(commandId) || isReceiverType(commandId);
	}

	/**
	 * The request command a command id belongs to (the response bit cleared), the type a message
	 * is recorded with.
	 */
	public static int commandOf(int commandId)
	{
		return commandId & 0x7FFFFFFF;
	}
}
