package com.zalrelia.model.wpp;

/**
 * Which WPP commands each session role sends. The HTTP client posts requests: a transmitter the
 * provider's push (WPP_PS), a receiver the platform's Result_Notification. The HTTP server answers
 * them: a transmitter WPP_PS_RESPONSE, a receiver Result_Notification_Response. A transceiver
 * sends both of its side.
 */
public final class WppCommandRoles
{
	public static boolean isClientTransmitterCommand(String command)
	{
		return command.equals("WPP_PS");
	}

	public static boolean isClientReceiverCommand(String command)
	{
		return command.equals("Result_Notification");
	}

	public static boolean isClientTransceiverCommand(String command)
	{
		return isClientTransmitterCommand(command) || isClientReceiverCommand(command);
	}

	public static boolean isServerTransmitterCommand(String command)
	{
		return command.equals("WPP_PS_RESPONSE");
	}

	public static boolean isServerReceiverCommand(String command)
	{
		return command.equals("Result_Notification_Response");
	}

	public static boolean isServerTransceiverCommand(String command)
	{
		return isServerTransmitterCommand(command) || isServerReceiverCommand(command);
	}
}
