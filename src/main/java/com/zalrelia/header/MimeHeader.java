package com.zalrelia.header;

/**
 * One MIME header field (name and value). A header may have a default value: while it holds the
 * default it is hidden, i.e. not written, since a reader assumes the default anyway.
 */
public class MimeHeader
{
	private final String name;

	private final String defaultValue;

	private String value;

	public MimeHeader(String name)
	{
		this(name, null);
	}

	public MimeHeader(String name, String defaultValue)
	{
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public final String getName()
	{
		return name;
	}

	/** the value set, else the default, else null */
	public final String getValue()
	{
		return (value != null) ? value : defaultValue;
	}

	public final void setValue(String value)
	{
		this.value = value;
	}

	/** true while the header holds its default */
	public final boolean isHidden()
	{
		return value == null;
	}

	/** true when the header has a non-empty value */
	public boolean verify()
	{
		String v = getValue();
		return v != null && v.trim().length() > 0;
	}

	/** the header line without its line end: "Name: value" */
	public final String getLine()
	{
		return name + ": " + getValue();
	}

	/**
	 * A parameter of the value ("boundary" of "multipart/related; boundary=xyz"), unquoted; null
	 * when absent.
	 */
	public final String getParameter(String parameter)
	{
		String v = getValue();
		if (v == null)
			return null;
		String[] items = v.split(";");
		for (int i = 1; i < items.length; i++)
		{
			String item = items[i].trim();
			int equal = item.indexOf('=');
			if (equal > 0 && item.substring(0, equal).trim().equalsIgnoreCase(parameter))
			{
				String p = item.substring(equal + 1).trim();
				if (p.length() >= 2 && p.startsWith("\"") && p.endsWith("\""))
					p = p.substring(1, p.length() - 1);
				return p;
			}
		}
		return null;
	}
}
