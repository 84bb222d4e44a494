package com.zalrelia.mpcp;

/**
 * MPCP command ids: 1 bind, 2 logout, 3 submit, 4 deliver, 8 active test. A response carries its
 * request's id with bit 31 set. The client and server tables give the ids a session of each type
 * sends to its peer (a session imports what the opposite side exports); the active test goes both
 * ways on every link.
 */
public final class CommandIds
{
	private CommandIds()
	{
	}

	public static boolean isRequest(int commandId)
	{
		switch (commandId)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 8:
			return true;
		default:
			return false;
		}
	}

	public static boolean isResponse(int commandId)
	{
		return (commandId & 0x80000000) != 0 && isRequest(commandId & 0x7fffffff);
	}

	public static String getName(int commandId)
	{
		switch (commandId)
		{
		case 1:
			return "bind";
		case 2:
			return "logout";
		case 3:
			return "submit";
		case 4:
			return "deliver";
		case 8:
			return "active test";
		default:
			return isResponse(commandId) ? getName(commandId & 0x7fffffff) + " response" : "reserved";
		}
	}

	/**
	 * The command id as the message type recorded on an envelope: the low 16 bits, with the
	 * response bit moved down to bit 15 (submit 0x0003, submit response 0x8003).
	 */
	public static int encodeCommandId(int commandId)
	{
		return (commandId & 0xffff) | ((commandId & 0x80000000) != 0 ? 0x8000 : 0);
	}

	/** An SP transmitter sends submits. */
	public static boolean isClientTransmitter(int commandId)
	{
		return commandId == 3 || isActiveTest(commandId);
	}

	/** An SP receiver answers delivers. */
	public static boolean isClientReceiver(int commandId)
	{
		return commandId == 0x80000004 || isActiveTest(commandId);
	}

	public static boolean isClientTransceiver(int commandId)
	{
		return isClientTransmitter(commandId) || isClientReceiver(commandId);
	}

	/** The server side of a transmitter answers submits. */
	public static boolean isServerTransmitter(int commandId)
	{
		return commandId == 0x80000003 || isActiveTest(commandId);
	}

	/** The server side of a receiver sends delivers (messages and status reports). */
	public static boolean isServerReceiver(int commandId)
	{
		return commandId == 4 || isActiveTest(commandId);
	}

	public static boolean isServerTransceiver(int commandId)
	{
		return isServerTransmitter(commandId) || isServerReceiver(commandId);
	}

	private static boolean isActiveTest(int commandId)
	{
		return commandId == 8 || commandId == 0x80000008;
	}
}
