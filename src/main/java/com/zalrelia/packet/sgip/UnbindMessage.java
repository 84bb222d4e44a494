package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 Unbind_Resp (command id 0x80000002): no body.
 */
public class UnbindMessage extends Response
{
	public UnbindMessage()
	{
		super(0x80000002, 0);
	}

	/**
	 * The argument is the counter part of the sequence number of the Unbind answered.
	 */
	public UnbindMessage(int sequence)
	{
		super(0x80000002, sequence);
	}

	public UnbindMessage(Response packet)
	{
		super(packet);
	}
}
