package com.zalrelia.soap.sms;

import com.zalrelia.config.Config;
import com.zalrelia.protocol.parlay.sms.SendSmsLogoResponseBase;

/**
 * Adds the send namespace as the default xmlns.
 */
public final class SendSmsLogoResponse extends SendSmsLogoResponseBase {
	public final Config toElement() {
		final Config element;
		element = super.toElement();
		element.setAttribute("xmlns",
				"http://www.csapi.org/schema/parlayx/sms/send/v2_0/local");
		return element;
	}
}
