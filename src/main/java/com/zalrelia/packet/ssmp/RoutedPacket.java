package com.zalrelia.packet.ssmp;

/**
 * SSMP enquire (5): keeps the link; its timeout is -1. No body.
 */
public class RoutedPacket extends BasePacket
{
	public RoutedPacket()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (a response takes its request's)
	 */
	public RoutedPacket(int sequence)
	{
		super(5, sequence);
	}
}
