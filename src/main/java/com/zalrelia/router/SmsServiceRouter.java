package com.zalrelia.router;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Routes each message by its service id: a child &lt;service id="..."&gt;gateway&lt;/service&gt;
 * names the gateway of that service. Messages of other services get no target.
 */
public final class SmsServiceRouter extends ConditionalRouter {

	/** service id to gateway. */
	private Hashtable	services;

	/** */
	public SmsServiceRouter(String name_) {
		super("assistant.router.service.sms", name_);
		services = new Hashtable();
	}

	/** */
	public final void finalize() {
		super.finalize();
		if (services != null) services.clear();
		services = null;
	}

	/** */
	public final String route(Envelope env_) {
		String service = env_.getServiceInfo().getServiceId();
		if (service == null || service.length() <= 0) return null;
		return (String) services.get(service.trim());
	}

	/** */
	@Override
	protected final boolean prepare(Config conf_, File wdir_) {
		// Children without id or gateway are skipped; a repeated id keeps the last gateway.
		for (Enumeration enu = conf_.getChildren("service"); enu.hasMoreElements();) {
			Config section = (Config) enu.nextElement();
			String service = section.getString("\\.id", null);
			String gateway = section.getValue();
			if (service != null && service.trim().length() > 0 && gateway != null && gateway.trim().length() > 0) {
				services.put(service.trim(), gateway.trim());
			}
		}

		return super.prepare(conf_, wdir_);
	}

	/** */
	@Override
	protected final boolean prepared() {
		// Every service's gateway must be a gateway of the owner.
		for (Enumeration enu = services.elements(); enu.hasMoreElements();) {
			String gateway = (String) enu.nextElement();
			if ( !isValidAddress(gateway)) {
				Logger.log("SmsServiceRouter(" + getName() + ").prepared : " + "invalid destination(" + gateway + ") !",
					36028797555834880L);
				return false;
			}
		}

		return super.prepared();
	}

	/** */
	@Override
	public final void print(PrintWriter writer_) {
		describe("service.sms", writer_);
	}
}
