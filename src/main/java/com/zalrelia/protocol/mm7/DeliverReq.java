package com.zalrelia.protocol.mm7;

import com.zalrelia.config.Config;

import java.util.Vector;

/**
 * DeliverReq: the relay delivers a message from a terminal to the VASP. The content travels as a
 * MIME attachment that Content refers to (href="cid:...").
 */
public final class DeliverReq extends Mm7ServerRequest
{
	private String linkedId;

	private String sender;

	private final Vector recipients = new Vector();

	private String timeStamp;

	private String contentId;

	public DeliverReq()
	{
		super("DeliverReq");
	}

	/** LinkedID: the id a SubmitReq answering this message gives back */
	public final String getLinkedId()
	{
		return linkedId;
	}

	public final void setLinkedId(String linkedId)
	{
		this.linkedId = linkedId;
	}

	public final String getSender()
	{
		return sender;
	}

	public final void setSender(String sender)
	{
		this.sender = sender;
	}

	public final int getRecipientCount()
	{
		return recipients.size();
	}

	public final String getRecipient(int index)
	{
		return (String) recipients.elementAt(index);
	}

	public final void addRecipient(String recipient)
	{
		recipients.addElement(recipient);
	}

	public final String getTimeStamp()
	{
		return timeStamp;
	}

	public final void setTimeStamp(String timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	/** Content-ID of the attachment holding the content, null without content */
	public final String getContentId()
	{
		return contentId;
	}

	public final void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		if (linkedId != null)
			node.addElement("LinkedID", linkedId);
		addAddress(node, "Sender", sender);
		if (recipients.size() > 0)
			addRecipients(node, recipients);
		if (timeStamp != null)
			node.addElement("TimeStamp", timeStamp);
		if (contentId != null)
		{
			Config content = new Config("Content");
			content.setAttribute("href", "cid:" + contentId);
			node.addChild(content);
		}
		return node;
	}

	/**
	 * A DeliverReq without Sender is refused.
	 */
	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		linkedId = node.getString("\\LinkedID", null);
		sender = getAddress(node.getChild("Sender"));
		recipients.removeAllElements();
		getRecipients(node.getChild("Recipients"), recipients);
		timeStamp = node.getString("\\TimeStamp", null);
		contentId = SubmitReq.contentIdOf(node.getString("\\Content.href", null));
		return sender != null && sender.length() > 0;
	}
}
