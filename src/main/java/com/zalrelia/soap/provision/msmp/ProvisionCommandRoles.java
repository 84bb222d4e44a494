package com.zalrelia.soap.provision.msmp;

/**
 * Which provisioning commands each session role sends. The HTTP client posts requests: a
 * transmitter the provider's (SubscribeServiceReq, UnSubscribeServiceReq), a receiver the
 * platform's (SyncOrderRelationReq). The HTTP server answers them: a transmitter the responses to
 * the provider's requests, a receiver the response to the platform's, each with the Fault its
 * side sends. A transceiver sends both of its side.
 */
public final class ProvisionCommandRoles
{
	public static boolean isClientTransmitterCommand(String command)
	{
		return command.equals("SubscribeServiceReq") || command.equals("UnSubscribeServiceReq");
	}

	public static boolean isClientReceiverCommand(String command)
	{
		return command.equals("SyncOrderRelationReq");
	}

	public static boolean isClientTransceiverCommand(String command)
	{
		return isClientTransmitterCommand(command) || isClientReceiverCommand(command);
	}

	public static boolean isServerTransmitterCommand(String command)
	{
		return command.equals("SubscribeServiceResp") || command.equals("UnSubscribeServiceResp")
				|| command.equals("Fault");
	}

	public static boolean isServerReceiverCommand(String command)
	{
		return command.equals("SyncOrderRelationResp") || command.equals("Fault");
	}

	public static boolean isServerTransceiverCommand(String command)
	{
		return isServerTransmitterCommand(command) || isServerReceiverCommand(command);
	}
}
