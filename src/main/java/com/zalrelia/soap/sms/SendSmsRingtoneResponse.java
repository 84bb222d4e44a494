/*
 * Gives the send-ringtone response built by the base class the SMS send namespace as its default
 * xmlns when written.
 */
package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneResponseBase;

public final class SendSmsRingtoneResponse extends SendSmsRingtoneResponseBase {
	public final Config toConfig() {
		final Config element;
		element = super.toConfig();
		element.setAttribute("xmlns",
				"http://www.csapi.org/schema/parlayx/sms/send/v2_0/local");
		return element;
	}
}
