package com.zalrelia.soap;

import com.zalrelia.config.Config;

import java.util.Enumeration;

/**
 * Resolves SOAP-encoded multiRef references: every element below the Body that carries
 * href="#idN" gets the text and the children of the Body element with id="idN", so the payload
 * can be read where the operation element points to it.
 */
public final class MultiRefResolver
{
	/**
	 * Inlines the references in place; references inside inlined content are resolved too.
	 *
	 * @return false when a reference names no element of the Body
	 */
	public static boolean recover(Config body)
	{
		// Each pass inlines what it finds; a chain of references needs one pass per level, and
		// more passes than elements means the references form a cycle.
		int passes = 0;
		boolean found = true;
		while (found)
		{
			found = false;
			if (passes++ > countNodes(body))
				return false;
			for (Enumeration e = body.nodes(); e.hasMoreElements();)
			{
				Config node = (Config) e.nextElement();
				String href = node.getAttribute("href", null);
				if (href == null || !href.startsWith("#"))
					continue;
				Config target = findTarget(body, href.substring(1));
				if (target == null)
					return false;
				node.setAttribute("href", "");
				node.setContent(target.getText());
				for (Enumeration c = target.children(); c.hasMoreElements();)
					node.addChild((Config) c.nextElement());
				found = true;
			}
		}
		return true;
	}

	private static Config findTarget(Config body, String id)
	{
		for (Enumeration e = body.children(); e.hasMoreElements();)
		{
			Config child = (Config) e.nextElement();
			if (id.equals(child.getAttribute("id", null)))
				return child;
		}
		return null;
	}

	private static int countNodes(Config body)
	{
		int count = 0;
		for (Enumeration e = body.nodes(); e.hasMoreElements(); e.nextElement())
			count++;
		return count;
	}
}
