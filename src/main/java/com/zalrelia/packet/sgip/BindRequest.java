package com.zalrelia.packet.sgip;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * SGIP 1.2 Bind (command id 1): Login_Type(1) Login_Name(16) Login_Password(16) Reserve(8). Login
 * type 1 opens a link for the SP's Submits, 2 a link for Delivers and Reports.
 */
public class BindRequest extends Response
{
	public byte loginType;
	public String loginName;
	public String password;

	public BindRequest()
	{
		super(1, 0);
	}

	public BindRequest(Response packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();
		loginName = null;
		password = null;
	}

	/**
	 * A Bind is valid with a login name, and a name and password that fit their 16 bytes.
	 */
	public boolean isValid()
	{
		return super.isValid() &&
			loginName != null && loginName.length() <= 16 &&
			(password == null || password.length() <= 16);
	}

	public void encodeBody()
			throws PacketException
	{
		writeByte(loginType);
		writeFixedString(loginName, 16);
		writeFixedString(password, 16);
		writeFixedBytes(8, null);
	}

	public void decodeBody()
			throws PacketException
	{
		loginType = readByte();
		loginName = readFixedString(16);
		password = readFixedString(16);
		readBytes(8);
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeByte(loginType);
		ObjectSerializer.write(out, loginName);
		ObjectSerializer.write(out, password);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		loginType = in.readByte();
		loginName = (String)Deserializer.read(in);
		password = (String)Deserializer.read(in);
	}
}
