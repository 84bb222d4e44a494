package com.zalrelia.cmpp;

import com.zalrelia.protocol.PacketException;

import java.io.PrintWriter;

/**
 * Name: CmppConnectResponse
 */

public final class CmppConnectResponse extends CmppStatusResponse
{
	public CmppConnectResponse()
	{
		super(0);
	}

	public CmppConnectResponse(int sequence)
	{
		super(sequence);
	}

	public CmppConnectResponse(CmppPacket model)
	{
		super(model);
	}

	public final void writeBody()
			throws PacketException
	{
		writeInt(status);
		writeBytes(authenticator);
		writeByte(version);
	}

	/**
	 * Field order must match writeBody: status, a 16-byte authenticator, then version.
	 */
	public final void readBody()
			throws PacketException
	{
		status = readInt();
        authenticator = readBytes(16);
        version = readByte();
	}

	public final void dump(PrintWriter writer)
	{
		dumpResponse("CMPP3ConnectResponse", writer);
	}
}
