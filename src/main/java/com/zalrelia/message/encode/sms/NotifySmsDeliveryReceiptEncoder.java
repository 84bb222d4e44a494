package com.zalrelia.message.encode.sms;

import com.zalrelia.Logger;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.CorrelatedResult;
import com.zalrelia.parlay.DeliveryStatus;

/**
 * Fills the notifySmsDeliveryReceipt request from a report: the correlator names the reported
 * message (its report id with an alternate address, else its message id), DELIVRD becomes
 * DeliveredToTerminal, a Parlay X delivery status is kept, no state gives DeliveryUncertain and
 * any other state DeliveryImpossible.
 */
public final class NotifySmsDeliveryReceiptEncoder
{
	private static final String[] statuses = { "DeliveredToTerminal", "DeliveredToNetwork", "DeliveryUncertain", "DeliveryImpossible",
		"MessageWaiting", "DeliveryNotificationNotSupported" };

	public static boolean encode(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof CorrelatedResult))
		{
			Logger.log("NotifySmsDeliveryReceiptEncoder.encode : fail to get delivery receipt body !", 36028798092705792L);
			return false;
		}
		CorrelatedResult body = (CorrelatedResult) request.getBody();
		body.correlator = envelope.hasAltAddr() ? envelope.getAddressInfo().getReportId() : envelope.getMessageId();
		if (body.correlator == null || body.correlator.length() <= 0)
		{
			Logger.log("NotifySmsDeliveryReceiptEncoder.encode : fail to get correlator of report !", 36028798092705792L);
			return false;
		}
		body.deliveryStatus = new DeliveryStatus();
		String address = (envelope.getDestinationCount() > 0) ? envelope.getDestination() : envelope.getSourceAddress();
		body.deliveryStatus.address = TelUriCodec.toTelUri(address);
		body.deliveryStatus.deliveryStatus = toDeliveryStatus(envelope.getState());
		SendSmsEncoder.fillHeader(envelope, request);
		return true;
	}

	private static String toDeliveryStatus(String state)
	{
		if (state == null || state.length() <= 0)
			return "DeliveryUncertain";
		if (state.equals("DELIVRD"))
			return "DeliveredToTerminal";
		for (int i = 0; i < statuses.length; i++)
		{
			if (statuses[i].equals(state))
				return state;
		}
		return "DeliveryImpossible";
	}
}
