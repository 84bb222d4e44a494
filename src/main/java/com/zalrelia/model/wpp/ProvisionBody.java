package com.zalrelia.model.wpp;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

/**
 * Result_Notification: the outcome of a push for one address, MessageID naming the push as it was
 * sent and Status the report state (DELIVRD, EXPIRED, UNDELIV ...). Missing elements read back as
 * null.
 */
public final class ProvisionBody extends Message
{
	private String messageId;

	private String address;

	private String status;

	public ProvisionBody()
	{
		super("Result_Notification");
	}

	/** MessageID of the push */
	public final String getMessageId()
	{
		return messageId;
	}

	public final void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	/** Address the push went to */
	public final String getAddress()
	{
		return address;
	}

	public final void setAddress(String address)
	{
		this.address = address;
	}

	/** Status: the report state */
	public final String getStatus()
	{
		return status;
	}

	public final void setStatus(String status)
	{
		this.status = status;
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		node.addElement("MessageID", messageId);
		node.addElement("Address", address);
		node.addElement("Status", status);
		return node;
	}

	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		messageId = node.getString("\\MessageID", null);
		address = node.getString("\\Address", null);
		status = node.getString("\\Status", null);
		return true;
	}
}
