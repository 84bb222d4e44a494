/*
 * Models an SMGP login packet. The body holds a client id, a 16-byte authenticator, a login mode,
 * a timestamp and a version byte. isValid checks the client id, authenticator and mode before
 * deferring to the parent. encodeBody and decodeBody walk the same fields in the same order and
 * widths, and externalization keeps the same order after the parent's state.
 */
package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class SMGPLogin extends SmgpPacket {
	public String clientId;
	public byte[] authenticatorClient;
	public byte loginMode;
	public int timestamp;
	/**
	 * This default is what encodeBody writes unless the caller changes it. decodeBody replaces it
	 * with the byte that was received.
	 */
	public byte version = 0x13;

	public SMGPLogin() {
		super(1, 0);
	}

	public SMGPLogin(SmgpPacket packet) {
		super(packet);
	}

	@Override
	public final void addOptionalParams() {
	}

	@Override
	public final void readOptionalParams() {
	}

	@Override
	public final void finalize() {
		super.finalize();

		clientId = null;
		authenticatorClient = null;
	}

	@Override
	public final boolean isValid() {
		// A null client id is accepted here; otherwise the limit is 8 characters, the width
		// encodeBody uses.
		if (clientId != null && clientId.length() > 8) {
			Logger.log("SMGPLogin.isValid : invalid client_id length !",
					17179869184L, "SMGP_LOGIN");
			return false;
		}
		// The authenticator must be exactly 16 bytes, because decodeBody always reads 16. Null or
		// any other length fails.
		if (authenticatorClient == null || authenticatorClient.length != 16) {
			Logger.log(
					"SMGPLogin.isValid : invalid authenticator_client length !",
					17179869184L, "SMGP_LOGIN");
			return false;
		}
		// Only modes 0, 1 and 2 pass, the same three that dump names.
		if (loginMode < 0 || loginMode > 2) {
			Logger.log("SMGPLogin.isValid : invalid login_mode !",
					17179869184L, "SMGP_LOGIN");
			return false;
		}
		return super.isValid();
	}

	@Override
	public final void encodeBody() throws PacketException {
		// Field order and widths here must match decodeBody, or every later field would be read
		// from the wrong offset.
		writeString(clientId, 8);
		writeBytes(authenticatorClient);
		writeByte(loginMode);
		writeInt(timestamp);
		writeByte(version);
	}

	@Override
	public final void decodeBody() throws PacketException {
		// Reads the fixed layout back in encodeBody's order.
		clientId = readString(8);
		authenticatorClient = readBytes(16);
		loginMode = readByte();
		timestamp = readInt();
		version = readByte();
	}

	@Override
	public final void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// The parent's state is written first, then these five fields in the order readExternal
		// reads them.
		ObjectSerializer.write(out, clientId);
		ObjectSerializer.write(out, authenticatorClient);
		out.writeByte(loginMode);
		out.writeInt(timestamp);
		out.writeByte(version);
	}

	@Override
	public final void readExternal(ObjectInput in) throws IOException {
		super.readExternal(in);

		clientId = (String) Deserializer.read(in);
		authenticatorClient = (byte[]) Deserializer.read(in);
		loginMode = in.readByte();
		timestamp = in.readInt();
		version = in.readByte();
	}

	@Override
	public final void dump(PrintWriter writer) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("SMGPLogin.dump : show parameters !").append(Constants.NEWLINE);
		stringBuffer.append("\tclient_id = \"").append(clientId).append("\"").append(Constants.NEWLINE);
		stringBuffer.append("\tauthenticator_client = 0x").append(Hex.toHex(authenticatorClient)).append(Constants.NEWLINE);
		stringBuffer.append("\tlogin_mode = ").append(loginMode).append(" (");
		String s;
		// Values outside 0 to 2, which isValid would reject, are labelled "reserve" in the dump
		// rather than failing.
		switch (loginMode) {
		case 0:
			s = "transmitter";
			break;
		case 1:
			s = "receiver";
			break;
		case 2:
			s = "transceiver";
			break;
		default:
			s = "reserve";
			break;
		}
		stringBuffer.append(s).append(")").append(Constants.NEWLINE);
		stringBuffer.append("\ttimestamp = 0x").append(Hex.toHex(timestamp)).append(Constants.NEWLINE);
		stringBuffer.append("\tversion = 0x").append(Hex.toHex(version)).append(Constants.NEWLINE);
		writer.print(stringBuffer.toString());
	}
}
