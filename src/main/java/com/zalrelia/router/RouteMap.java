/*
 * Keeps route entries sorted by ascending priority and answers lookups with the gateway of the
 * first entry that matches. loadRoutes builds an entry from each route section of the
 * configuration and inserts it in priority order. findDestination scans from the front, so lower
 * priority values win, and among equal priorities the entry loaded first wins.
 */
package com.zalrelia.router;

import com.zalrelia.Dumpable;
import com.zalrelia.config.Config;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/** */
public final class RouteMap implements Dumpable {

	/** routing rules. */
	private Vector	routes;

	/** */
	public RouteMap() {
		routes = null;
		routes = new Vector();
	}

	/** */
	public final void finalize() {
		if (routes != null) routes.removeAllElements();
		routes = null;
	}

	/** */
	public final Enumeration elements() {
		return routes.elements();
	}

	/** find destination. */
	public final String findDestination(String source_, String destination_) {
		// Returns null when nothing matches or the map is empty.
		for (int i = 0; i < routes.size(); i++) {
			RouteEntry entry = (RouteEntry) routes.elementAt(i);
			if (entry.matches(source_, destination_)) return entry.getGateway();
		}
		return null;
	}

	/**
	 * load routes. <br>
	 * a lower priority value means this route is matched earlier than others.
	 */
	public final void loadRoutes(Config conf_) {
		Enumeration enu = conf_.sections("route");
		while (enu.hasMoreElements()) {
			Config section = (Config) enu.nextElement();
			RouteEntry entry = new RouteEntry();

			// A section without a priority gets 0.
			entry.setPriority(section.getInt("\\.priority", 0));

			/* source. */
			String source = section.getString("\\.source", null);
			if (source != null && source.length() > 0) {
				source = source.trim();
				// A trailing * marks the value as a prefix: "138*" becomes the prefix 138, while a
				// lone * leaves a null pattern with the prefix flag set.
				if (source.endsWith("*")) {
					entry.setSourcePrefix(true);
					source = (source.length() > 1 ?
						source.substring(0, source.length() - 1) : null);
				}
				entry.setSource(source);
			}

			/* destination. */
			String dest = section.getString("\\.destination", null);
			if (dest != null && dest.length() > 0) {
				dest = dest.trim();
				if (dest.endsWith("*")) {
					entry.setDestinationPrefix(true);
					dest = (dest.length() > 1 ?
						dest.substring(0, dest.length() - 1) : null);
				}
				entry.setDestination(dest);
			}

			/* gateway. */
			String gateway = section.getValue();
			// The section's own value is the gateway; a blank value leaves the entry's gateway
			// unset.
			if (gateway != null && gateway.length() > 0) {
				gateway = gateway.trim();
			}
			if (gateway != null && gateway.length() > 0) {
				entry.setGateway(gateway);
			}

			/* insert into routing map. */
			int i = 0;
			// The entry goes in before the first entry with a strictly greater priority. With
			// priorities 1, 3, 3, a new 2 goes at index 1 and a new 3 goes last.
			while (i < routes.size()) {
				RouteEntry re = (RouteEntry) routes.elementAt(i);
				if (entry.getPriority() < re.getPriority()) {
					routes.insertElementAt(entry, i);
					break;
				}
				i++;
			}

			// i reaches size only when no insertion happened, since an insert makes size grow past
			// i.
			if (i >= routes.size()) {
				routes.addElement(entry);
			}
		}
	}

	/** */
	public final void dump(PrintWriter writer_) {
		writer_.println("RouteMap.dump : show routes !");

		for (int i = 0; i < routes.size(); i++) {
			((RouteEntry) routes.elementAt(i)).dump(writer_);
		}
	}

}
