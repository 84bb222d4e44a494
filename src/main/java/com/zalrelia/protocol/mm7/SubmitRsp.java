package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

/**
 * SubmitRsp: the status of a SubmitReq and the MessageID the relay gave the message.
 */
public final class SubmitRsp extends StatusResponse
{
	private String messageId;

	public SubmitRsp()
	{
		super("SubmitRsp");
	}

	public final String getMessageId()
	{
		return messageId;
	}

	public final void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		if (messageId != null)
			node.addElement("MessageID", messageId);
		return node;
	}

	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		messageId = node.getString("\\MessageID", null);
		return true;
	}
}
