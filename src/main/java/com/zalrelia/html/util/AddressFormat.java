package com.zalrelia.html.util;

/**
 * Formats an IPv4 address held in an int (most significant octet first) in dotted form.
 */
public final class AddressFormat {

	/**
	 * 0xC0A80001 gives "192.168.0.1".
	 */
	public static String format(int address) {
		return (address >>> 24) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
	}
}
