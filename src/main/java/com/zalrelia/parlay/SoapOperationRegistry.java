package com.zalrelia.parlay;

/**
 * Role table of the Parlay X operations: which operations each session role sends. A
 * transmitter is on the SP-to-network side (send requests and their responses), a receiver on the
 * network-to-SP side (notifications and their responses); a client posts the requests and a
 * server answers them, the Fault among the answers. A transceiver sends what its own transmitter
 * and the opposite side's receiver send.
 */
public final class SoapOperationRegistry
{
	private static final String[] clientTransmitter = { "sendSms", "sendSmsLogo", "sendSmsRingtone", "sendMessage" };

	private static final String[] serverTransmitter = { "sendSmsResponse", "sendSmsLogoResponse", "sendSmsRingtoneResponse", "sendMessageResponse", "Fault" };

	private static final String[] clientReceiver = { "notifySmsReception", "notifySmsDeliveryReceipt", "notifyMessageReception", "notifyMessageDeliveryReceipt" };

	private static final String[] serverReceiver = { "notifySmsReceptionResponse", "notifySmsDeliveryReceiptResponse", "notifyMessageReceptionResponse", "notifyMessageDeliveryReceiptResponse", "Fault" };

	/** withdraw requests of the other dialects */
	private static final String[] withdrawRequests = { "spWithdrawSubscriptionReq", "withdrawSubscriptionRequest" };

	/** withdraw responses of the other dialects, and the Fault that may answer a withdraw */
	private static final String[] withdrawResponses = { "withdrawSubscriptionResponse", "Fault" };

	/**
	 * @return true when the operation is one of the names
	 */
	public static boolean contains(String[] names, String operation)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(operation))
				return true;
		}
		return false;
	}

	public static boolean isClientTransmitter(String operation)
	{
		return contains(clientTransmitter, operation);
	}

	public static boolean isClientReceiver(String operation)
	{
		return contains(clientReceiver, operation);
	}

	public static boolean isClientTransceiver(String operation)
	{
		return isClientTransmitter(operation) || isServerReceiver(operation);
	}

	public static boolean isServerTransmitter(String operation)
	{
		return contains(serverTransmitter, operation);
	}

	public static boolean isServerReceiver(String operation)
	{
		return contains(serverReceiver, operation);
	}

	public static boolean isServerTransceiver(String operation)
	{
		return isServerTransmitter(operation) || isClientReceiver(operation);
	}

	/** a withdraw request under another dialect's name */
	public static boolean isSpWithdrawReqPara(String operation)
	{
		return contains(withdrawRequests, operation);
	}

	/** a withdraw response under another dialect's name */
	public static boolean isSpWithdrawReturn(String operation)
	{
		return contains(withdrawResponses, operation);
	}

	/** a Parlay X notification */
	public static boolean isNotifyRequest(String operation)
	{
		return isClientReceiver(operation);
	}

	/** the response to a Parlay X notification */
	public static boolean isNotifyResponse(String operation)
	{
		return isServerReceiver(operation);
	}
}
