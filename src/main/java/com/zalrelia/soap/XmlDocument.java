package com.zalrelia.soap;

import com.zalrelia.config.Config;

/**
 * An XML document read from bytes: its root element as a Config tree.
 */
public final class XmlDocument
{
	private Config root;

	/**
	 * Parses the bytes (the prolog names their encoding).
	 *
	 * @return false when the bytes are not well-formed XML
	 */
	public final boolean load(byte[] xml)
	{
		root = (xml != null) ? Config.load(xml) : null;
		return root != null;
	}

	/** root element, null before a successful load */
	public final Config getRoot()
	{
		return root;
	}
}
