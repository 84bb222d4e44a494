package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 Unbind (command id 2): no body.
 */
public class UnbindRequest extends Response
{
	public UnbindRequest()
	{
		super(2, 0);
	}

	public UnbindRequest(Response packet)
	{
		super(packet);
	}
}
