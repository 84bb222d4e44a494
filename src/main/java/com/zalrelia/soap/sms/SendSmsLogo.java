/*
 * Writes a send-logo request under the SMS send namespace and carries an optional receiptRequest
 * child in both directions.
 */
package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.ReceiptRequest;
import com.zalrelia.parlay.types.sms.SendSmsLogoBase;

public final class SendSmsLogo extends SendSmsLogoBase {
	public final Config toConfig() {
		final Config element;
		element = super.toConfig();
		element.setAttribute("xmlns",
				"http://www.csapi.org/schema/parlayx/sms/send/v2_0/local");
		// Appended after the base content, so the receipt request is the element's last child.
		if (receiptRequest != null)
			element.addChild(receiptRequest);
		return element;
	}

	/**
	 * An absent receiptRequest leaves the field as it was; a failing nested parse returns false
	 * with the partly filled object already stored.
	 */
	public final boolean fromConfig(Config element) {
		if (!super.fromConfig(element))
			return false;
		final Config configItem;
		configItem = element.getChild("receiptRequest");
		if (configItem != null) {
			receiptRequest = new ReceiptRequest();
			if (!receiptRequest.fromConfig(configItem))
				return false;
		}
		return true;
	}
}
