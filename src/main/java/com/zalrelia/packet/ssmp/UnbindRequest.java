package com.zalrelia.packet.ssmp;

/**
 * SSMP unbind (2): ends the link. No body.
 */
public class UnbindRequest extends BasePacket
{
	public UnbindRequest()
	{
		super(2, 0);
	}
}
