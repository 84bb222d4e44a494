package com.zalrelia.filter.map;

import com.zalrelia.config.Config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Addresses a gateway refuses to carry, from the &lt;prohibit&gt; children of its
 * &lt;prohibitMap&gt;: the node text is one address, or a prefix when it ends with "*".
 */
public final class ProhibitMap {

	/** exact addresses. */
	private Hashtable	addresses;

	/** address prefixes. */
	private Vector		prefixes;

	/** */
	public ProhibitMap() {
		addresses = new Hashtable();
		prefixes = new Vector();
	}

	/** */
	public final void load(Config conf_) {
		Enumeration enu = conf_.getChildren("prohibit");
		while (enu.hasMoreElements()) {
			String address = ((Config) enu.nextElement()).getValue();
			if (address == null || (address = address.trim()).length() <= 0) continue;
			if (address.endsWith("*")) {
				// A lone "*" prohibits every address.
				prefixes.addElement(address.substring(0, address.length() - 1));
			} else {
				addresses.put(address, address);
			}
		}
	}

	/** */
	public final boolean contains(String address_) {
		if (address_ == null || address_.length() <= 0) return false;
		if (addresses.containsKey(address_)) return true;
		for (int i = 0; i < prefixes.size(); i++) {
			if (address_.startsWith((String) prefixes.elementAt(i))) return true;
		}
		return false;
	}
}
