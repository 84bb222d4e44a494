package com.zalrelia.protocol.mm7;

/**
 * An MM7 body sent for a value-added service: it carries the service's id (VASID).
 */
public abstract class Mm7ServiceMessage extends Mm7Message
{
	private String serviceId;

	protected Mm7ServiceMessage(String name)
	{
		super(name);
	}

	/** VASID */
	public final String getServiceId()
	{
		return serviceId;
	}

	public final void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}
}
