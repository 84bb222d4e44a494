/*
 * Sorts CTCC operation names by session role by looking them up in four fixed name arrays through
 * SoapOperationRegistry.contains. Each transmitter and receiver test checks one array. A
 * transceiver test joins its side's transmitter list with a receiver-side list, so a client
 * transceiver matches both the requests it posts and the responses it returns to notifications.
 */
package com.zalrelia.protocol.ctcc;

import com.zalrelia.parlay.SoapOperationRegistry;

/**
 * Role table of the CTCC Parlay X operations: the SMS and MMS operations, the SP's
 * spWithdrawSubscriptionReq and the ISMP notifications to the SP (see SoapOperationRegistry for
 * the roles).
 */
public final class CtccOperations
{
	private static final String[] clientTransmitter = { "sendSms", "sendSmsLogo", "sendSmsRingtone", "sendMessage", "spWithdrawSubscriptionReq" };

	/**
	 * Fault is in this list and in serverReceiver, so it matches both server roles and both
	 * transceiver tests.
	 */
	private static final String[] serverTransmitter = { "sendSmsResponse", "sendSmsLogoResponse", "sendSmsRingtoneResponse", "sendMessageResponse", "spWithdrawSubscriptionReturn", "Fault" };

	private static final String[] clientReceiver = { "notifySmsReception", "notifySmsDeliveryReceipt", "notifyMessageReception", "notifyMessageDeliveryReceipt",
		"serviceConsumeNotifyReq", "notifyManagementInfoReq", "orderRelationUpdateNotifyReq" };

	private static final String[] serverReceiver = { "notifySmsReceptionResponse", "notifySmsDeliveryReceiptResponse", "notifyMessageReceptionResponse", "notifyMessageDeliveryReceiptResponse",
		"serviceConsumeNotifyReturn", "notifyManagementInfoReturn", "orderRelationUpdateNotifyReturn", "Fault" };

	public static boolean isClientTransmitter(String operation)
	{
		return SoapOperationRegistry.contains(clientTransmitter, operation);
	}

	public static boolean isClientReceiver(String operation)
	{
		return SoapOperationRegistry.contains(clientReceiver, operation);
	}

	public static boolean isClientTransceiver(String operation)
	{
		// Example: notifySmsReceptionResponse is in serverReceiver, so this returns true even
		// though it is not a client request.
		return isClientTransmitter(operation) || isServerReceiver(operation);
	}

	public static boolean isServerTransmitter(String operation)
	{
		return SoapOperationRegistry.contains(serverTransmitter, operation);
	}

	public static boolean isServerReceiver(String operation)
	{
		return SoapOperationRegistry.contains(serverReceiver, operation);
	}

	public static boolean isServerTransceiver(String operation)
	{
		return isServerTransmitter(operation) || isClientReceiver(operation);
	}
}
