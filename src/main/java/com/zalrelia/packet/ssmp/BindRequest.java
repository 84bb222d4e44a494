package com.zalrelia.packet.ssmp;

import com.zalrelia.packet.PacketException;

/**
 * SSMP bind (1): opens a link. Body: system id (the enterprise code), the password (length byte
 * and bytes: the key the profile derives from the timestamp), the timestamp, and the bind type
 * (1 transmitter, 2 receiver, 3 transceiver).
 */
public class BindRequest extends BasePacket
{
	public String systemId;

	public byte[] password;

	public String timestamp;

	public int bindType;

	public BindRequest()
	{
		super(1, 0);
	}

	public void encodeBody()
			throws PacketException
	{
		writeText(systemId);
		int length = (password != null) ? password.length : 0;
		if (length > 255)
		{
			throw new PacketException(length, 255);
		}
		writeByte(length);
		writeBytes(password);
		writeText(timestamp);
		writeByte(bindType);
	}

	public void decodeBody()
			throws PacketException
	{
		systemId = readText();
		password = readBytes(readUnsignedByte());
		timestamp = readText();
		bindType = readUnsignedByte();
	}
}
