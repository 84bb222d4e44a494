package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.protocol.parlay.sms.SendSmsRingtoneResponseBase;

/**
 * Sets the send namespace as the default xmlns on the response element.
 */
public final class SendSmsRingtoneResponse extends SendSmsRingtoneResponseBase {
	public final Config toElement() {
		final Config element;
		element = super.toElement();
		element.setAttribute("xmlns",
				"http://www.csapi.org/schema/parlayx/sms/send/v2_0/local");
		return element;
	}
}
