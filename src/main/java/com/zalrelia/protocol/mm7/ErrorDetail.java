package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

/**
 * The error response of MM7 (RSErrorRsp from the relay, VASPErrorRsp from the VASP): MM7Version
 * and Status with the error code and its text. It stands alone as a body or sits in the detail of
 * a Fault.
 */
public final class ErrorDetail extends Mm7Message
{
	private String code;

	private String description;

	public ErrorDetail()
	{
		this("RSErrorRsp");
	}

	/**
	 * @param name RSErrorRsp or VASPErrorRsp
	 */
	public ErrorDetail(String name)
	{
		super(name);
	}

	/** StatusCode */
	public final String getCode()
	{
		return code;
	}

	public final void setCode(String code)
	{
		this.code = code;
	}

	/** StatusText */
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
		Config status = new Config("Status");
		status.addElement("StatusCode", code);
		if (description != null)
			status.addElement("StatusText", description);
		node.addChild(status);
		return node;
	}

	/**
	 * An error without StatusCode is refused.
	 */
	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		code = node.getString("\\Status\\StatusCode", null);
		description = node.getString("\\Status\\StatusText", null);
		return code != null && code.length() > 0;
	}
}
