package com.zalrelia.packet.ssmp;

/**
 * SSMP deliver (4): a message or, when the low four bits of registers are set, a status report from the server side to the client side.
 */
public class DeliverPacket extends Request
{
	public DeliverPacket()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (the sid of a table row)
	 */
	public DeliverPacket(int sequence)
	{
		super(4, sequence);
	}
}
