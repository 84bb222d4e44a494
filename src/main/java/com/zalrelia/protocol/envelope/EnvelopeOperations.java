package com.zalrelia.protocol.envelope;

import com.zalrelia.parlay.SoapOperationRegistry;

/**
 * Receiver side of the VAC role table: the order relation update notice posted to the SP and its
 * response (the transmitter side is the Parlay X one of SoapOperationRegistry).
 */
public final class EnvelopeOperations
{
	private static final String[] clientReceiver = { "orderRelationUpdateNotifyRequest" };

	private static final String[] serverReceiver = { "orderRelationUpdateNotifyResponse", "Fault" };

	public static boolean isClientReceiver(String operation)
	{
		return SoapOperationRegistry.contains(clientReceiver, operation);
	}

	public static boolean isClientTransceiver(String operation)
	{
		return SoapOperationRegistry.isClientTransmitter(operation) || isServerReceiver(operation);
	}

	public static boolean isServerReceiver(String operation)
	{
		return SoapOperationRegistry.contains(serverReceiver, operation);
	}

	public static boolean isServerTransceiver(String operation)
	{
		return SoapOperationRegistry.isServerTransmitter(operation) || isClientReceiver(operation);
	}
}
