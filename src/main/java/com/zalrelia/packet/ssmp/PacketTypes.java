package com.zalrelia.packet.ssmp;

/**
 * SSMP command ids: 1 bind, 2 unbind, 3 submit, 4 deliver, 5 enquire, 6 multipart submit,
 * 7 multipart deliver; a response sets the top bit 0x80000000 on its request's id. The role tests
 * name what each side of a role sends: a client transmitter sends submits, a client receiver the
 * responses to delivers, and the server side the other half; enquires and their responses pass
 * for every role.
 */
public final class PacketTypes
{
	/** A request the gateway answers: unbind, submit, deliver, enquire (2 to 7). */
	public static boolean isSendable(int commandId)
	{
		return commandId >= 2 && commandId <= 7;
	}

	/** The response to a request of isSendable. */
	public static boolean isReceivable(int commandId)
	{
		return commandId >= 0x80000002 && commandId <= 0x80000007;
	}

	/** A request or response of isSendable and isReceivable. */
	public static boolean isHandled(int commandId)
	{
		return isSendable(commandId) || isReceivable(commandId);
	}

	/** What a client transmitter sends: submits. */
	public static boolean isTransmitterRequest(int commandId)
	{
		return commandId == 3 || commandId == 6 || isEnquire(commandId);
	}

	/** What a server transmitter sends: the responses to submits. */
	public static boolean isTransmitterResponse(int commandId)
	{
		return commandId == 0x80000003 || commandId == 0x80000006 || isEnquire(commandId);
	}

	/** What a client receiver sends: the responses to delivers. */
	public static boolean isReceiverRequest(int commandId)
	{
		return commandId == 0x80000004 || commandId == 0x80000007 || isEnquire(commandId);
	}

	/** What a server receiver sends: delivers (messages and reports). */
	public static boolean isReceiverResponse(int commandId)
	{
		return commandId == 4 || commandId == 7 || isEnquire(commandId);
	}

	public static boolean isTransceiverRequest(int commandId)
	{
		return isTransmitterRequest(commandId) || isReceiverRequest(commandId);
	}

	public static boolean isTransceiverResponse(int commandId)
	{
		return isTransmitterResponse(commandId) || isReceiverResponse(commandId);
	}

	private static boolean isEnquire(int commandId)
	{
		return commandId == 5 || commandId == 0x80000005;
	}
}
