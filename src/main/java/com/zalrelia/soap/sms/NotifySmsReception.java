/*
 * Gives the SMS reception notification built by the base class the SMS notification namespace as
 * its default xmlns when written.
 */
package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionBase;

public final class NotifySmsReception extends NotifySmsReceptionBase {
	public final Config toConfig() {
		final Config element;
		element = super.toConfig();
		element.setAttribute("xmlns", "http://www.csapi.org/schema/parlayx/sms/notification/v2_0/local");
		return element;
	}
}
