package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * CMPP 2.0 CMPP_CONNECT_RESP (command id 0x80000001): Status(1) AuthenticatorISMG(16) Version(1).
 * The status is the packet status: 0 ok, 1 invalid structure, 2 invalid source address, 3
 * authentication failed, 4 version too high. CmppConnectResponse is the 3.0 form (4-byte status).
 */
public class CmppStatusResponse extends CmppPacket
{
	/** AuthenticatorISMG */
	public byte[] authenticator;

	/** Version the server supports */
	public byte version;

	public CmppStatusResponse()
	{
		super(0x80000001, 0);
	}

	/**
	 * The argument is the sequence of the CONNECT being answered.
	 */
	public CmppStatusResponse(int sequence)
	{
		super(0x80000001, sequence);
	}

	public CmppStatusResponse(CmppPacket model)
	{
		super(model);
	}

	public void encodeBody()
			throws PacketException
	{
		writeByte(status);
		writeFixedBytes(16, authenticator);
		writeByte(version);
	}

	/**
	 * Field order must match encodeBody: status, a 16-byte authenticator, then version.
	 */
	public void decodeBody()
			throws PacketException
	{
		status = readUnsignedByte();
		authenticator = readBytes(16);
		version = readByte();
	}

	public void dump(PrintWriter writer)
	{
		dumpResponse("CMPPConnectResponse", writer);
	}

	/**
	 * Shared dump body; the caller passes its own name for the header line.
	 */
	protected final void dumpResponse(String name, PrintWriter writer)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append(name).append(".dump : show parameters !").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tstatus = ").append(status).append(" (").append(CmppStatusText.statusText(status)).append(")").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tauthenticator_ismg = 0x").append(Hex.toHex(authenticator)).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tversion = 0x").append(Hex.toHex(version)).append(Constants.LINE_SEPARATOR);
		writer.print(printInfo.toString());
	}
}
