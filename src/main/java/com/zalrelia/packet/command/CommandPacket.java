package com.zalrelia.packet.command;

/**
 * A packet that names its command (operation) as a string, which the role tables of the HTTP
 * sessions check.
 */
public interface CommandPacket
{
	/**
	 * @return the command, null when the packet carries none
	 */
	public String getCommand();
}
