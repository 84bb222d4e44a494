package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

/**
 * A notice the relay server (MMSC) sends about a message sent before (delivery report, read
 * reply): MMSRelayServerID, MessageID, Recipient, Sender, TimeStamp, MMStatus and StatusText.
 */
public abstract class Mm7ServerNotice extends Mm7Message
{
	private String serverId;

	private String messageId;

	private String recipient;

	private String sender;

	private String timeStamp;

	private String mmStatus;

	private String statusText;

	protected Mm7ServerNotice(String name)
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

	/** MessageID of the message the notice is about */
	public final String getMessageId()
	{
		return messageId;
	}

	public final void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	/** the terminal the message went to */
	public final String getRecipient()
	{
		return recipient;
	}

	public final void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	/** the sender of the message */
	public final String getSender()
	{
		return sender;
	}

	public final void setSender(String sender)
	{
		this.sender = sender;
	}

	public final String getTimeStamp()
	{
		return timeStamp;
	}

	public final void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/** MMStatus (Retrieved, Expired, Rejected, Read ...) */
	public final String getMmStatus()
	{
		return mmStatus;
	}

	public final void setMmStatus(String mmStatus)
	{
		this.mmStatus = mmStatus;
	}

	public final String getStatusText()
	{
		return statusText;
	}

	public final void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		if (serverId != null)
			node.addElement("MMSRelayServerID", serverId);
		node.addElement("MessageID", messageId);
		addAddress(node, "Recipient", recipient);
		addAddress(node, "Sender", sender);
		node.addElement("TimeStamp", timeStamp);
		node.addElement("MMStatus", mmStatus);
		if (statusText != null)
			node.addElement("StatusText", statusText);
		return node;
	}

	/**
	 * A notice without MessageID is refused.
	 */
	public boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		serverId = node.getString("\\MMSRelayServerID", null);
		messageId = node.getString("\\MessageID", null);
		recipient = getAddress(node.getChild("Recipient"));
		sender = getAddress(node.getChild("Sender"));
		timeStamp = node.getString("\\TimeStamp", null);
		mmStatus = node.getString("\\MMStatus", null);
		statusText = node.getString("\\StatusText", null);
		return messageId != null && messageId.length() > 0;
	}
}
