package com.zalrelia.router;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;

/**
 * Routes every message from the source gateway to the one gateway named by "destination";
 * reports go back as ConditionalRouter sends them. Base of the SMS routers.
 */
public class DirectRouter extends ConditionalRouter {

	/** destination gateway. */
	private String	destination;

	/** */
	public DirectRouter(String name_) {
		this("assistant.router.direct", name_);
	}

	/** */
	protected DirectRouter(String type_, String name_) {
		super(type_, name_);
		destination = null;
	}

	/** */
	@Override
	public void finalize() {
		super.finalize();
		destination = null;
	}

	/** */
	public final String route(Envelope env_) {
		return destination;
	}

	/** */
	@Override
	protected boolean prepare(Config conf_, File wdir_) {
		destination = conf_.getString("\\.destination", null);
		return super.prepare(conf_, wdir_);
	}

	/** */
	@Override
	protected boolean prepared() {
		// The destination must name a gateway of the owner.
		if ( !isValidAddress(destination)) {
			Logger.log("DirectRouter(" + getName() + ").prepared : " + "invalid destination(" + destination + ") !",
				36028797555834880L);
			return false;
		}

		return super.prepared();
	}

	/** */
	@Override
	public final void print(PrintWriter writer_) {
		// The type string without "assistant.router.", e.g. "direct" or "sms.combinator".
		describe(getType().substring("assistant.router.".length()), writer_);
	}
}
