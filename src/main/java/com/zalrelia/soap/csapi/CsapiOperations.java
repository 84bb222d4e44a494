/*
 * Sorts CSAPI operation names into four roles by looking them up in fixed name tables, and builds
 * each transceiver role from two of those tables. The client transceiver joins the SP's requests
 * with the responses to notifications. The server transceiver joins the responses to SP requests
 * with the notifications themselves.
 */
package com.zalrelia.soap.csapi;

import com.zalrelia.parlay.SoapOperationRegistry;

/**
 * Role table of the CSAPI operations: the SMS operations, the SP's
 * withdrawSubscriptionRequest and the subscription notices to the SP (see SoapOperationRegistry for
 * the roles).
 */
public final class CsapiOperations
{
	private static final String[] clientTransmitter = { "sendSms", "sendSmsLogo", "sendSmsRingtone", "withdrawSubscriptionRequest" };

	private static final String[] serverTransmitter = { "sendSmsResponse", "sendSmsLogoResponse", "sendSmsRingtoneResponse", "withdrawSubscriptionResponse", "Fault" };

	/**
	 * Notifications sent to the SP; their answers are in serverReceiver, not here.
	 */
	private static final String[] clientReceiver = { "notifySmsReception", "notifySmsDeliveryReceipt",
		"subscriptionUpdateNotifyRequest", "modifyUserNumberRequest" };

	private static final String[] serverReceiver = { "notifySmsReceptionResponse", "notifySmsDeliveryReceiptResponse",
		"subscriptionUpdateNotifyResponse", "modifyUserNumberResponse", "Fault" };

	public static boolean isClientTransmitterOperation(String operation)
	{
		return SoapOperationRegistry.contains(clientTransmitter, operation);
	}

	public static boolean isClientReceiverOperation(String operation)
	{
		return SoapOperationRegistry.contains(clientReceiver, operation);
	}

	public static boolean isClientTransceiverOperation(String operation)
	{
		// Pairs the client's requests with serverReceiver, the table of notification responses,
		// rather than with clientReceiver. Fault is listed in both server tables, so it matches
		// here and in the server transceiver as well.
		return isClientTransmitterOperation(operation) || isServerReceiverOperation(operation);
	}

	public static boolean isServerTransmitterOperation(String operation)
	{
		return SoapOperationRegistry.contains(serverTransmitter, operation);
	}

	public static boolean isServerReceiverOperation(String operation)
	{
		return SoapOperationRegistry.contains(serverReceiver, operation);
	}

	public static boolean isServerTransceiverOperation(String operation)
	{
		return isServerTransmitterOperation(operation) || isClientReceiverOperation(operation);
	}
}
