package com.zalrelia.smias;

/**
 * SMIAS command ids: 1 connect, 2 terminate, 4 submit, 5 deliver, 6 query, 7 cancel, 8 active
 * test. A response carries its request's id with bit 31 set; 0x80000000 is the generic nack. The
 * client and server tables give the ids a session of each type sends to its peer (a session
 * imports what the opposite side exports); the active test goes both ways on every link.
 */
public final class PacketTypes
{
	private PacketTypes()
	{
	}

	public static boolean isRequest(int commandId)
	{
		switch (commandId)
		{
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return true;
		default:
			return false;
		}
	}

	public static boolean isResponse(int commandId)
	{
		return commandId == 0x80000000 || ((commandId & 0x80000000) != 0 && isRequest(commandId & 0x7fffffff));
	}

	public static String getName(int commandId)
	{
		switch (commandId)
		{
		case 1:
			return "connect";
		case 2:
			return "terminate";
		case 4:
			return "submit";
		case 5:
			return "deliver";
		case 6:
			return "query";
		case 7:
			return "cancel";
		case 8:
			return "active test";
		case 0x80000000:
			return "nack";
		default:
			return isResponse(commandId) ? getName(commandId & 0x7fffffff) + " response" : "reserved";
		}
	}

	/**
	 * The command id as the message type recorded on an envelope: the low 16 bits, with the
	 * response bit moved down to bit 15 (submit 0x0004, submit response 0x8004).
	 */
	public static int encodeType(int commandId)
	{
		return (commandId & 0xffff) | ((commandId & 0x80000000) != 0 ? 0x8000 : 0);
	}

	/** An SP transmitter sends submits and queries. */
	public static boolean isClientTransmitter(int commandId)
	{
		return commandId == 4 || commandId == 6 || commandId == 7 || isActiveTest(commandId);
	}

	/** An SP receiver answers delivers. */
	public static boolean isClientReceiver(int commandId)
	{
		return commandId == 0x80000005 || isActiveTest(commandId);
	}

	public static boolean isClientTransceiver(int commandId)
	{
		return isClientTransmitter(commandId) || isClientReceiver(commandId);
	}

	/** The server side of a transmitter answers submits and queries. */
	public static boolean isServerTransmitter(int commandId)
	{
		return commandId == 0x80000004 || commandId == 0x80000006 || commandId == 0x80000007 || isActiveTest(commandId);
	}

	/** The server side of a receiver sends delivers (messages and status reports). */
	public static boolean isServerReceiver(int commandId)
	{
		return commandId == 5 || isActiveTest(commandId);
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
