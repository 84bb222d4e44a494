package com.zalrelia.soap.provision.msmp;

import com.zalrelia.config.Config;
import com.zalrelia.model.Message;

/**
 * Body of a provisioning request: SubscribeServiceReq and UnSubscribeServiceReq, which the
 * provider sends, and SyncOrderRelationReq, which the platform sends. The sender's device is
 * Send_Address and the other's Dest_Address, so the provider is the first of a provider's request
 * and the second of the platform's. The user is FeeUser_ID, the receiving user DestUser_ID, the
 * service SPID and SPServiceID, and FeatureStr carries the order's feature text in Base64.
 * MsgType and Version are written by the envelope. Missing elements read back as null.
 */
public class ProvisionRequest extends Message
{
	private final IdentityElement provider = new IdentityElement();

	private final IdentityElement supplier = new IdentityElement();

	private String source;

	private String destination;

	private String linkId;

	private String enterpriseCode;

	private String serviceId;

	private String content;

	public ProvisionRequest(String name)
	{
		super(name);
	}

	public ProvisionRequest(String prefix, String name)
	{
		super(prefix, name);
	}

	/** true when the body is the request of that name */
	public final boolean isMessage(String name)
	{
		return name.equals(getName());
	}

	/** device of the service provider (DeviceType 400) */
	public final IdentityElement getProvider()
	{
		return provider;
	}

	/** device of the provisioning platform (DeviceType 0) */
	public final IdentityElement getSupplier()
	{
		return supplier;
	}

	/** FeeUser_ID: the user the order is for */
	public final String getSource()
	{
		return source;
	}

	public final void setSource(String source)
	{
		this.source = source;
	}

	/** DestUser_ID: the user who receives the service */
	public final String getDestination()
	{
		return destination;
	}

	public final void setDestination(String destination)
	{
		this.destination = destination;
	}

	/** LinkID */
	public final String getLinkId()
	{
		return linkId;
	}

	public final void setLinkId(String linkId)
	{
		this.linkId = linkId;
	}

	/** SPID: the provider's enterprise code */
	public final String getEnterpriseCode()
	{
		return enterpriseCode;
	}

	public final void setEnterpriseCode(String enterpriseCode)
	{
		this.enterpriseCode = enterpriseCode;
	}

	/** SPServiceID */
	public final String getServiceId()
	{
		return serviceId;
	}

	public final void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	/** FeatureStr, Base64 */
	public final String getContent()
	{
		return content;
	}

	public final void setContent(String content)
	{
		this.content = content;
	}

	/** true for the request the platform sends */
	private boolean isFromPlatform()
	{
		return isMessage("SyncOrderRelationReq");
	}

	public Config toConfig()
	{
		Config node = super.toConfig();
		node.addChild(toAddress("Send_Address", isFromPlatform() ? supplier : provider));
		node.addChild(toAddress("Dest_Address", isFromPlatform() ? provider : supplier));
		node.addChild(toUser("FeeUser_ID", source));
		node.addChild(toUser("DestUser_ID", destination));
		if (linkId != null)
			node.addElement("LinkID", linkId);
		node.addElement("SPID", enterpriseCode);
		node.addElement("SPServiceID", serviceId);
		if (content != null)
			node.addElement("FeatureStr", content);
		return node;
	}

	public boolean fromConfig(Config node)
	{
		if (!super.fromConfig(node))
			return false;
		fromAddress(node.getChild("Send_Address"), isFromPlatform() ? supplier : provider);
		fromAddress(node.getChild("Dest_Address"), isFromPlatform() ? provider : supplier);
		source = node.getString("\\FeeUser_ID\\MSISDN", null);
		destination = node.getString("\\DestUser_ID\\MSISDN", null);
		linkId = node.getString("\\LinkID", null);
		enterpriseCode = node.getString("\\SPID", null);
		serviceId = node.getString("\\SPServiceID", null);
		content = node.getString("\\FeatureStr", null);
		return true;
	}

	private static Config toAddress(String tag, IdentityElement element)
	{
		Config node = new Config(tag);
		node.addElement("DeviceType", Integer.toString(element.getType()));
		node.addElement("DeviceID", element.getId());
		return node;
	}

	/**
	 * A DeviceType that is no number leaves the type as it was.
	 */
	private static void fromAddress(Config node, IdentityElement element)
	{
		if (node == null)
			return;
		String type = node.getString("\\DeviceType", null);
		try
		{
			if (type != null)
				element.setType(Integer.parseInt(type.trim()));
		}
		catch (NumberFormatException e)
		{
			// kept as it was
		}
		element.setId(node.getString("\\DeviceID", null));
	}

	/**
	 * UserIDType 1: the user is given by MSISDN.
	 */
	private static Config toUser(String tag, String msisdn)
	{
		Config node = new Config(tag);
		node.addElement("UserIDType", "1");
		node.addElement("MSISDN", msisdn);
		return node;
	}
}
