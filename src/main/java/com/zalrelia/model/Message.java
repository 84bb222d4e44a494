package com.zalrelia.model;

import com.zalrelia.Constants;
import com.zalrelia.config.Config;

import java.io.PrintWriter;

/**
 * Base of the bodies an XML envelope carries: one element (optional namespace prefix and a tag)
 * that subclasses fill with their fields in toConfig and read back in fromConfig.
 */
public abstract class Message
{
	private final String prefix;

	private final String name;

	protected Message(String name)
	{
		this(null, name);
	}

	protected Message(String prefix, String name)
	{
		this.prefix = prefix;
		this.name = name;
	}

	/** tag of the element, which is also the command the body stands for */
	public final String getName()
	{
		return name;
	}

	/**
	 * The element without content; subclasses append their fields.
	 */
	public Config toConfig()
	{
		Config node = new Config(name);
		node.setPrefix(prefix);
		return node;
	}

	/**
	 * Reads the fields from the element; the base has none.
	 *
	 * @return false when a required field is missing
	 */
	public boolean fromConfig(Config node)
	{
		return true;
	}

	/**
	 * Prints the element name; subclasses print their fields after it, one per line.
	 */
	public void dump(PrintWriter out)
	{
		out.print("Message(" + name + ") :" + Constants.NEWLINE);
	}
}
