package com.zalrelia.protocol.mm7;

import com.zalrelia.Constants;
import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the MM7 request and response bodies: the MM7Version every one starts with, and the
 * account fields the sessions stamp on them (VASPID, ServiceCode), written by the bodies whose
 * schema carries them.
 */
public abstract class Mm7Message extends Message
{
	/** MM7Version of REL-5-MM7-1-2 */
	public static final String VERSION = "5.3.0";

	private String version = VERSION;

	private String enterpriseCode;

	private String serviceCode;

	protected Mm7Message(String name)
	{
		super(name);
	}

	public final String getVersion()
	{
		return version;
	}

	public final void setVersion(String version)
	{
		this.version = version;
	}

	/** VASPID */
	public final String getEnterpriseCode()
	{
		return enterpriseCode;
	}

	public final void setEnterpriseCode(String enterpriseCode)
	{
		this.enterpriseCode = enterpriseCode;
	}

	/** ServiceCode */
	public final String getServiceCode()
	{
		return serviceCode;
	}

	public final void setServiceCode(String serviceCode)
	{
		this.serviceCode = serviceCode;
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		node.addElement("MM7Version", version);
		return node;
	}

	public boolean fromConfig(Config node)
	{
		version = node.getString("\\MM7Version", null);
		return super.fromConfig(node);
	}

	public void dump(PrintWriter out)
	{
		super.dump(out);
		out.print("\tMM7Version = \"" + version + "\"" + Constants.NEWLINE);
	}

	/**
	 * Appends an address element (Sender, Recipient ...) holding the address as Number.
	 */
	protected static void addAddress(Config parent, String tag, String address)
	{
		Config node = new Config(tag);
		node.addElement("Number", address);
		parent.addChild(node);
	}

	/**
	 * The address an address element holds: its Number, RFC2822Address or ShortCode; null when
	 * the element is absent.
	 */
	protected static String getAddress(Config node)
	{
		if (node == null)
			return null;
		Config value = node.getChild("Number");
		if (value == null)
			value = node.getChild("RFC2822Address");
		if (value == null)
			value = node.getChild("ShortCode");
		return (value != null) ? value.getText() : null;
	}

	/**
	 * Appends Recipients with a To holding each address.
	 */
	protected static void addRecipients(Config parent, Vector recipients)
	{
		Config to = new Config("To");
		for (int i = 0; i < recipients.size(); i++)
		{
			to.addElement("Number", (String) recipients.elementAt(i));
		}
		Config node = new Config("Recipients");
		node.addChild(to);
		parent.addChild(node);
	}

	/**
	 * Reads the addresses under Recipients (To, Cc and Bcc) into recipients.
	 */
	protected static void getRecipients(Config node, Vector recipients)
	{
		if (node == null)
			return;
		String[] kinds = {"To", "Cc", "Bcc"};
		for (int k = 0; k < kinds.length; k++)
		{
			for (Enumeration e = node.getChildren(kinds[k]); e.hasMoreElements();)
			{
				for (Enumeration a = ((Config) e.nextElement()).children(); a.hasMoreElements();)
				{
					String address = ((Config) a.nextElement()).getText();
					if (address != null && address.length() > 0)
						recipients.addElement(address);
				}
			}
		}
	}
}
