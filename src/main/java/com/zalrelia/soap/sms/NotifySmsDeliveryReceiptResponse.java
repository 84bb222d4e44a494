/*
 * Gives the delivery-receipt notification response built by the base class the SMS notification
 * namespace as its default xmlns on output.
 */
package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptResponseBase;

public final class NotifySmsDeliveryReceiptResponse extends NotifySmsDeliveryReceiptResponseBase {
	public final Config toConfig() {
		final Config element;
		element = super.toConfig();
		element.setAttribute("xmlns", "http://www.csapi.org/schema/parlayx/sms/notification/v2_0/local");
		return element;
	}
}
