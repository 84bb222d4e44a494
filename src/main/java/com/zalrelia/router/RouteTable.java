/*
 * Holds route entries in the order they were added, without sorting, and returns the first entry
 * that matches the given source and destination, or null when none does.
 */
package com.zalrelia.router;

import java.util.Enumeration;
import java.util.Vector;

/** */
public final class RouteTable {

	/** routing rules. */
	private Vector	routes;

	/** */
	public RouteTable() {
		routes = null;
		routes = new Vector();
	}

	/** */
	public final void finalize() {
		if (routes != null) {
			routes.removeAllElements();
			routes = null;
		}
	}

	/** */
	public final Enumeration elements() {
		return routes.elements();
	}

	/** */
	public final void addRoute(RouteEntry route_) {
		// There is no duplicate check, so the same entry can be added twice.
		routes.addElement(route_);
	}

	/** */
	public final RouteEntry findRoute(String source_, String destination_) {
		for (int i = 0; i < routes.size(); i++) {
			RouteEntry entry = (RouteEntry) routes.elementAt(i);
			if (entry.matches(source_, destination_)) return entry;
		}

		return null;
	}
}
