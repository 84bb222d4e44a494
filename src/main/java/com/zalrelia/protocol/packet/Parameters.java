package com.zalrelia.protocol.packet;

import com.zalrelia.packet.PacketException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * The name/value pairs of an HCMPP message, in order, as an HTML form carries them
 * (application/x-www-form-urlencoded, UTF-8). A name is held once; a null value removes it.
 */
final class Parameters
{
	static final String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

	private final Vector names = new Vector();

	private final Vector values = new Vector();

	void put(String name, String value)
	{
		int i = names.indexOf(name);
		if (value == null)
		{
			if (i >= 0)
			{
				names.removeElementAt(i);
				values.removeElementAt(i);
			}
		}
		else if (i >= 0)
		{
			values.setElementAt(value, i);
		}
		else
		{
			names.addElement(name);
			values.addElement(value);
		}
	}

	/** the value, null when absent */
	String get(String name)
	{
		int i = names.indexOf(name);
		return (i >= 0) ? (String) values.elementAt(i) : null;
	}

	/** the value as a decimal number, def when absent or no number */
	long getLong(String name, long def)
	{
		String value = get(name);
		try
		{
			return (value != null) ? Long.parseLong(value.trim()) : def;
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** the form: name=value pairs joined by '&amp;' */
	byte[] encode()
	{
		StringBuffer form = new StringBuffer();
		try
		{
			for (int i = 0; i < names.size(); i++)
			{
				if (i > 0)
					form.append('&');
				form.append(URLEncoder.encode((String) names.elementAt(i), "UTF-8")).append('=')
						.append(URLEncoder.encode((String) values.elementAt(i), "UTF-8"));
			}
			return form.toString().getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 and ISO-8859-1 are always supported
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds the pairs of a form; a pair without '=' has an empty value.
	 */
	void decode(String form) throws PacketException
	{
		String[] pairs = form.split("&");
		try
		{
			for (int i = 0; i < pairs.length; i++)
			{
				if (pairs[i].length() <= 0)
					continue;
				int eq = pairs[i].indexOf('=');
				String name = (eq >= 0) ? pairs[i].substring(0, eq) : pairs[i];
				String value = (eq >= 0) ? pairs[i].substring(eq + 1) : "";
				put(URLDecoder.decode(name.trim(), "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			throw new PacketException("invalid form(" + e.getMessage() + ")");
		}
	}
}
