package com.zalrelia.model.wpp;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

import java.util.Enumeration;
import java.util.Vector;

/**
 * WPP_PS: a push request. The provider is named by ProviderID and Password, the push by
 * MessageID (id@domain); it goes from Sender to one Address element per recipient for ServiceID,
 * with Content in the Charset named (us-ascii, unicode and gb2312 as text, any other as hex).
 * NotifyRequested asks for a Result_Notification, sent to NotifyURL when one is given. Missing
 * elements read back as null.
 */
public final class PsRequestBody extends Message
{
	private String providerId;

	private String password;

	private String messageId;

	private String serviceId;

	private String sender;

	private final Vector addresses = new Vector();

	private String charset;

	private String content;

	private boolean notifyRequested;

	private String notify;

	public PsRequestBody()
	{
		super("WPP_PS");
	}

	/** ProviderID: the provider's enterprise code */
	public final String getProviderId()
	{
		return providerId;
	}

	public final void setProviderId(String providerId)
	{
		this.providerId = providerId;
	}

	/** Password */
	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(String password)
	{
		this.password = password;
	}

	/** MessageID */
	public final String getMessageId()
	{
		return messageId;
	}

	public final void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	/** ServiceID */
	public final String getServiceId()
	{
		return serviceId;
	}

	public final void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	/** Sender */
	public final String getSender()
	{
		return sender;
	}

	public final void setSender(String sender)
	{
		this.sender = sender;
	}

	public final int getAddressCount()
	{
		return addresses.size();
	}

	public final String getAddressAt(int index)
	{
		return (String) addresses.elementAt(index);
	}

	public final void addAddress(String address)
	{
		addresses.addElement(address);
	}

	/** Charset: name of the content's charset */
	public final String getCharset()
	{
		return charset;
	}

	public final void setCharset(String charset)
	{
		this.charset = charset;
	}

	/** Content: text, or hex for a charset that is no text */
	public final String getContent()
	{
		return content;
	}

	public final void setContent(String content)
	{
		this.content = content;
	}

	/** true when a Result_Notification is asked for */
	public final boolean needsNotify()
	{
		return notifyRequested;
	}

	public final void setNotifyRequested(boolean notifyRequested)
	{
		this.notifyRequested = notifyRequested;
	}

	/** NotifyURL */
	public final String getNotify()
	{
		return notify;
	}

	public final void setNotify(String notify)
	{
		this.notify = notify;
	}

	public final Config toConfig()
	{
		Config node = super.toConfig();
		node.addElement("ProviderID", providerId);
		node.addElement("Password", password);
		node.addElement("MessageID", messageId);
		node.addElement("ServiceID", serviceId);
		node.addElement("Sender", sender);
		for (int i = 0; i < addresses.size(); i++)
		{
			node.addElement("Address", (String) addresses.elementAt(i));
		}
		node.addElement("Charset", charset);
		node.addElement("Content", content);
		node.addBoolean("NotifyRequested", notifyRequested);
		if (notify != null)
			node.addElement("NotifyURL", notify);
		return node;
	}

	public final boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		providerId = node.getString("\\ProviderID", null);
		password = node.getString("\\Password", null);
		messageId = node.getString("\\MessageID", null);
		serviceId = node.getString("\\ServiceID", null);
		sender = node.getString("\\Sender", null);
		addresses.removeAllElements();
		Enumeration e = node.getChildren("Address");
		while (e.hasMoreElements())
		{
			addresses.addElement(((Config) e.nextElement()).getText());
		}
		charset = node.getString("\\Charset", null);
		content = node.getString("\\Content", null);
		notifyRequested = node.getBoolean("\\NotifyRequested");
		notify = node.getString("\\NotifyURL", null);
		return true;
	}
}
