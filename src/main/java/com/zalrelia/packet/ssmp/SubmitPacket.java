package com.zalrelia.packet.ssmp;

/**
 * SSMP submit (3): a message from the client side to the server side.
 */
public class SubmitPacket extends Request
{
	public SubmitPacket()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (the sid of a table row)
	 */
	public SubmitPacket(int sequence)
	{
		super(3, sequence);
	}
}
