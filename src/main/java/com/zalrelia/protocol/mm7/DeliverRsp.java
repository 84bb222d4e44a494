/*
 * Builds and reads the DeliverRsp body: the StatusResponse fields plus an optional ServiceCode,
 * which is written only when set and read back as null when absent.
 */
package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

/**
 * DeliverRsp: the status of a DeliverReq and the VASP's ServiceCode.
 */
public final class DeliverRsp extends StatusResponse
{
	public DeliverRsp()
	{
		super("DeliverRsp");
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		if (getServiceCode() != null)
			node.addElement("ServiceCode", getServiceCode());
		return node;
	}

	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		setServiceCode(node.getString("\\ServiceCode", null));
		return true;
	}
}
