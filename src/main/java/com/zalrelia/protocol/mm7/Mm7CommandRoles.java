package com.zalrelia.protocol.mm7;

/**
 * Which MM7 commands each session role sends. The HTTP client posts requests: a transmitter the
 * VASP's (SubmitReq, CancelReq, ReplaceReq), a receiver the relay's (DeliverReq,
 * DeliveryReportReq, ReadReplyReq). The HTTP server answers them: a transmitter the responses to
 * the VASP's requests, a receiver those to the relay's, each with the errors its side sends. A
 * transceiver sends both of its side.
 */
public final class Mm7CommandRoles
{
	public static boolean isClientTransmitterCommand(String command)
	{
		return command.equals("SubmitReq") || command.equals("CancelReq")
				|| command.equals("ReplaceReq");
	}

	public static boolean isClientReceiverCommand(String command)
	{
		return command.equals("DeliverReq") || command.equals("DeliveryReportReq")
				|| command.equals("ReadReplyReq");
	}

	public static boolean isClientTransceiverCommand(String command)
	{
		return isClientTransmitterCommand(command) || isClientReceiverCommand(command);
	}

	public static boolean isServerTransmitterCommand(String command)
	{
		return command.equals("SubmitRsp") || command.equals("CancelRsp")
				|| command.equals("ReplaceRsp") || command.equals("RSErrorRsp")
				|| command.equals("Fault");
	}

	public static boolean isServerReceiverCommand(String command)
	{
		return command.equals("DeliverRsp") || command.equals("DeliveryReportRsp")
				|| command.equals("ReadReplyRsp") || command.equals("VASPErrorRsp")
				|| command.equals("Fault");
	}

	public static boolean isServerTransceiverCommand(String command)
	{
		return isServerTransmitterCommand(command) || isServerReceiverCommand(command);
	}
}
