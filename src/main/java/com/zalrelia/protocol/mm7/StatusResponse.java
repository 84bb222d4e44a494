package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

/**
 * Base of the MM7 responses: MM7Version then Status (StatusCode, StatusText).
 */
public abstract class StatusResponse extends Mm7Message
{
	private int status = StatusCode.SUCCESS;

	private String statusText;

	protected StatusResponse(String name)
	{
		super(name);
	}

	/** StatusCode */
	public final int getStatus()
	{
		return status;
	}

	public final void setStatus(int status)
	{
		this.status = status;
	}

	/** StatusText, the text of the code when none was set */
	public final String getStatusText()
	{
		return (statusText != null) ? statusText : StatusCode.textOf(status);
	}

	public final void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		Config value = new Config("Status");
		value.addElement("StatusCode", Integer.toString(status));
		value.addElement("StatusText", getStatusText());
		node.addChild(value);
		return node;
	}

	/**
	 * A response without a numeric StatusCode is refused.
	 */
	public boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		String code = node.getString("\\Status\\StatusCode", null);
		try
		{
			status = Integer.parseInt((code != null) ? code.trim() : "");
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		statusText = node.getString("\\Status\\StatusText", null);
		return true;
	}
}
