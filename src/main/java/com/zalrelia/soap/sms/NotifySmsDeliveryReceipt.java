package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.protocol.parlay.sms.NotifySmsDeliveryReceiptBase;

/**
 * Marks the element with the notification namespace as its default xmlns.
 */
public final class NotifySmsDeliveryReceipt extends NotifySmsDeliveryReceiptBase {
	public final Config toElement() {
		final Config element;
		element = super.toElement();
		element.setAttribute("xmlns", "http://www.csapi.org/schema/parlayx/sms/notification/v2_0/local");
		return element;
	}
}
