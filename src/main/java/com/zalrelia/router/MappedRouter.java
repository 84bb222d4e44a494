/*
 * Routes messages through a table of source and destination rules loaded from the route sections
 * of the configuration, returning the gateway of the first rule that matches. prepared rejects the
 * whole setup if any rule's gateway fails isValidAddress. Reports are routed by the inherited
 * logic.
 */
package com.zalrelia.router;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;

/** */
public final class MappedRouter extends ConditionalRouter {

	/**
	 * Holds the routes loaded from configuration; route() and prepared() both read from it.
	 */
	private RouteMap	routes;

	/** */
	public MappedRouter(String type_) {
		super("assistant.router.mapped", type_);
		routes = null;
		routes = new RouteMap();
	}

	/** */
	@Override
	public final void finalize() {
		super.finalize();
		routes = null;
	}

	/** */
	public final String route(Envelope env_) {
		// Returns null when no rule matches, which leaves the message with no target in the base
		// preprocess.
		return routes.findDestination(env_.getSource(), env_.getDestination());
	}

	/** */
	@Override
	protected final boolean prepare(Config conf_, File wdir_) {
		// Routes are loaded before the base prepare, so prepared can check each loaded
		// gateway.
		routes.loadRoutes(conf_);
		return super.prepare(conf_, wdir_);
	}

	/** */
	@Override
	protected final boolean prepared() {
		// A single bad destination fails setup before the base prepared runs.
		for (Enumeration enu = routes.elements(); enu.hasMoreElements();) {
			RouteEntry entry = (RouteEntry) enu.nextElement();
			String destination = entry.getGateway();
			if ( !isValidAddress(destination)) {
				Logger.log("MappedRouter(" + getName() + ").prepared : " + "invalid destination(" + destination + ") !",
					36028797555834880L);
				return false;
			}
		}

		return super.prepared();
	}

	/** */
	@Override
	public final void print(PrintWriter writer_) {
		describe("mapped", writer_);
	}
}
