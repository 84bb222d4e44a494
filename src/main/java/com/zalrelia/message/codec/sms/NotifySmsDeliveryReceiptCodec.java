/*
 * Turns a delivery receipt SOAP request into a report envelope. apply checks the body and its
 * correlator, then marks the envelope as a report keyed by the correlator. It maps the delivery
 * status and recipient, then copies the SOAP header through SendSmsCodec.readHeader.
 */
package com.zalrelia.message.codec.sms;

import com.zalrelia.Logger;
import com.zalrelia.html.uri.TelUriCodec;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.parlay.CorrelatedResult;

/**
 * Copies a received delivery receipt (notifySmsDeliveryReceipt or notifyMessageDeliveryReceipt)
 * into a report: the correlator names the reported message, DeliveredToTerminal becomes DELIVRD
 * and every other delivery status is kept by its name.
 */
public final class NotifySmsDeliveryReceiptCodec
{
	public static boolean apply(Envelope envelope, SoapRequest request)
	{
		if (!(request.getBody() instanceof CorrelatedResult))
		{
			Logger.log("NotifySmsDeliveryReceiptCodec.apply : fail to get delivery receipt body !", 36028798092705792L);
			return false;
		}
		CorrelatedResult body = (CorrelatedResult) request.getBody();
		// Without a correlator the report cannot be paired with a sent message, so it is rejected
		// before anything is written to the envelope.
		if (body.correlator == null || body.correlator.length() <= 0)
		{
			Logger.log("NotifySmsDeliveryReceiptCodec.apply : fail to get correlator !", 36028798092705792L);
			return false;
		}
		envelope.setReport(true);
		envelope.getAddressInfo().setReportId(body.correlator);
		ReportStatus status = envelope.getReportStatus();
		status.setMsgId(body.correlator);
		status.setDoneTime(System.currentTimeMillis());
		// Without a delivery status, the stat and destinations keep whatever the envelope already
		// held.
		if (body.deliveryStatus != null)
		{
			String state = body.deliveryStatus.deliveryStatus;
			// For example, "DeliveredToTerminal" is stored as "DELIVRD", while
			// "DeliveryImpossible" is stored unchanged.
			status.setStat("DeliveredToTerminal".equals(state) ? "DELIVRD" : state);
			envelope.clearDestinations();
			envelope.addDestination(TelUriCodec.fromTelUri(body.deliveryStatus.address));
		}
		SendSmsCodec.readHeader(envelope, request);
		return true;
	}
}
