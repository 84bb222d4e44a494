package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

/**
 * An MM7 request the relay server (MMSC) sends with a message: it names the server
 * (MMSRelayServerID) after MM7Version.
 */
public abstract class Mm7ServerRequest extends Mm7Message
{
	private String serverId;

	protected Mm7ServerRequest(String name)
	{
		super(name);
	}

	/** MMSRelayServerID */
	public final String getServerId()
	{
		return serverId;
	}

	public final void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		if (serverId != null)
			node.addElement("MMSRelayServerID", serverId);
		return node;
	}

	public boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		serverId = node.getString("\\MMSRelayServerID", null);
		return true;
	}
}
