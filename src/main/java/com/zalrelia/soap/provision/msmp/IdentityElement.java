package com.zalrelia.soap.provision.msmp;

/**
 * The address of a device in a provisioning request (DeviceType and DeviceID): 0 for the
 * provisioning platform (MISC), 400 for the service provider.
 */
public final class IdentityElement
{
	private String id;

	private int type;

	/** DeviceID */
	public final String getId()
	{
		return id;
	}

	public final void setId(String id)
	{
		this.id = id;
	}

	/** DeviceType */
	public final int getType()
	{
		return type;
	}

	public final void setType(int type)
	{
		this.type = type;
	}
}
