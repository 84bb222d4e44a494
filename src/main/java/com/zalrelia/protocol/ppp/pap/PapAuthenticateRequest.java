/*
 * Builds and parses an authenticate request that holds a peer id and a password. The setters turn
 * strings into bytes with the platform default charset and store null for null or empty input.
 * encode passes the peer id and then the password to setPayload, and decode takes them back with
 * getPayload in the same order. dump prints the peer id in hex and shows only whether a password
 * is present.
 */
package com.zalrelia.protocol.ppp.pap;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class PapAuthenticateRequest extends ControlPacket
{
	private byte[] peerId;
	private byte[] password;

	public PapAuthenticateRequest(int identifier)
	{
		// Outgoing requests use a fixed protocol value and code 0x01; only the identifier varies.
		super(0xC023, 0x01, identifier);
	}

	public PapAuthenticateRequest(ControlPacket packet)
	{
		super(packet);
	}

	public final void finalize()
	{
		super.finalize();

		peerId = null;
		password = null;
	}

	public final byte[] getPeerId()
	{
		return peerId;
	}

	public final void setPeerId(String peerId)
	{
		// An empty string becomes null, not a zero-length array, so getPeerId returns null after
		// setPeerId("").
		this.peerId = (peerId != null && peerId.length() > 0 ? peerId.getBytes() : null);
	}

	public final byte[] getPassword()
	{
		return password;
	}

	public final void setPassword(String password)
	{
		this.password = (password != null && password.length() > 0 ? password.getBytes() : null);
	}

	public final void encode() throws PacketException
	{
		// Order matters: decode reads the peer id first, so swapping these two lines would swap
		// the fields when read back.
		setPayload(peerId);
		setPayload(password);
	}

	public final void decode() throws PacketException
	{
		peerId = getPayload();
		password = getPayload();
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append("PAPAuthenticateRequest.dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tpeer_id = 0x").append(Hex.toHex(peerId));
		builder.append(Constants.LINE_SEPARATOR);
		// the password itself is kept out of the dump
		builder.append("\tpassword = ").append(password != null ? "********" : "null");
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
