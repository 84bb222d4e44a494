package com.zalrelia.router;

import java.io.PrintWriter;

/**
 * One routing rule: a RouteMatcher (priority, source and destination patterns) and the gateway
 * that matching messages go to.
 */
public final class RouteEntry extends RouteMatcher {

	/** gateway of this route. */
	private String	gateway;

	/** */
	public RouteEntry() {
		gateway = null;
	}

	/** */
	public final void finalize() {
		super.finalize();
		gateway = null;
	}

	/** */
	public final String getGateway() {
		return gateway;
	}

	/** */
	public final void setGateway(String gateway_) {
		gateway = gateway_;
	}

	/** prints one line: priority, source and destination patterns ("*" marks a prefix) and gateway. */
	public final void dump(PrintWriter writer_) {
		writer_.println("route(" + getPriority() + ") : "
			+ (source != null ? source : "") + (sourcePrefix ? "*" : "") + " -> "
			+ (destination != null ? destination : "") + (destinationPrefix ? "*" : "")
			+ " = " + gateway);
	}

}
