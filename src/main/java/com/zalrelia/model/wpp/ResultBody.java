package com.zalrelia.model.wpp;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

/**
 * Base of the WPP response bodies: the result Code, 0 for success, and its Description.
 */
public abstract class ResultBody extends Message
{
	private int code;

	private String description;

	protected ResultBody(String name)
	{
		super(name);
	}

	/** Code */
	public final int getCode()
	{
		return code;
	}

	public final void setCode(int code)
	{
		this.code = code;
	}

	/** Description */
	public final String getDescription()
	{
		return description;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		node.addElement("Code", Integer.toString(code));
		node.addElement("Description", description);
		return node;
	}

	/**
	 * A response without a numeric Code is refused.
	 */
	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		String value = node.getString("\\Code", null);
		try
		{
			code = Integer.parseInt((value != null) ? value.trim() : "");
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		description = node.getString("\\Description", null);
		return true;
	}
}
