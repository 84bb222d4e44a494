package com.zalrelia.soap.provision.msmp;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

/**
 * Body of a provisioning response (SubscribeServiceResp, UnSubscribeServiceResp,
 * SyncOrderRelationResp): the result hRet, 0 for success, and for a subscription the
 * TransactionID the answering side gave it. MsgType and Version are written by the envelope.
 */
public class ProvisionResponse extends Message
{
	/** hRet */
	public int result;

	/** TransactionID of the subscription, null when the response carries none */
	public String transactionId;

	public ProvisionResponse(String name)
	{
		super(name);
	}

	public ProvisionResponse(String prefix, String name)
	{
		super(prefix, name);
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		node.addElement("hRet", Integer.toString(result));
		if (transactionId != null)
			node.addElement("TransactionID", transactionId);
		return node;
	}

	/**
	 * A response without a numeric hRet is refused.
	 */
	public boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		String value = node.getString("\\hRet", null);
		try
		{
			result = Integer.parseInt((value != null) ? value.trim() : "");
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		transactionId = node.getString("\\TransactionID", null);
		return true;
	}
}
