/*
 * Codes the connect response body as an int status, a 16-byte authenticator, then one version
 * byte, and decodeBody reads them back in exactly that order; dump goes through the inherited
 * dumpResponse.
 */
package com.zalrelia.cmpp;

import com.zalrelia.packet.PacketException;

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

	public final void encodeBody()
			throws PacketException
	{
		writeInt(status);
		// Fixed 16 bytes, matched by readBytes(16) in decodeBody.
		writeFixedBytes(16, authenticator);
		writeByte(version);
	}

	public final void decodeBody()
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
