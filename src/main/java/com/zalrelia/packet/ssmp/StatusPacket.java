package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP enquire (0x80000005). No body.
 */
public class StatusPacket extends BasePacket
{
	public StatusPacket()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (a response takes its request's)
	 */
	public StatusPacket(int sequence)
	{
		super(0x80000005, sequence);
	}
}
