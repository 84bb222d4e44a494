package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP bind (0x80000001); its status is 0 when the bind is accepted, 2 for an unknown system id, 3 for a wrong password, -1 when the sessions are at their limit. No body.
 */
public class BindResponse extends BasePacket
{
	public BindResponse()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (a response takes its request's)
	 */
	public BindResponse(int sequence)
	{
		super(0x80000001, sequence);
	}
}
