package com.zalrelia.packet.ssmp;

import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.packet.PacketException;
import com.zalrelia.soap.mime.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the SSMP2 multipart packets (submit 6, deliver 7), the rows of the JSMIL tables: the
 * data packet fields plus a subject, a text message and the attachments (files, a MIME
 * multipart); on the wire the attachments follow the subject and message as the length (4 bytes,
 * 0 for none) and the bytes of the MIME entity.
 */
public abstract class MessageRecord extends Request
{
	public String subject;

	public String message;

	public MimeMultipart files;

	public MessageRecord(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	public void encodeBody()
			throws PacketException
	{
		super.encodeBody();
		writeText(subject);
		writeText(message);
		try
		{
			byte[] data = toBytes(files);
			writeInt((data != null) ? data.length : 0);
			writeBytes(data);
		}
		catch (IOException e)
		{
			throw new PacketException(e.getMessage());
		}
	}

	public void decodeBody()
			throws PacketException
	{
		super.decodeBody();
		subject = readText();
		message = readText();
		try
		{
			files = fromBytes(readBytes(readInt()));
		}
		catch (IOException e)
		{
			throw new PacketException(e.getMessage());
		}
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		ObjectSerializer.write(out, subject);
		ObjectSerializer.write(out, message);
		ObjectSerializer.write(out, toBytes(files));
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		subject = (String)Deserializer.read(in);
		message = (String)Deserializer.read(in);
		files = fromBytes((byte[])Deserializer.read(in));
	}

	/**
	 * The MIME entity of the attachments, null for none.
	 */
	static byte[] toBytes(MimeMultipart files)
			throws IOException
	{
		if (files == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		files.writeStream(out);
		return out.toByteArray();
	}

	static MimeMultipart fromBytes(byte[] data)
			throws IOException
	{
		if (data == null || data.length <= 0)
		{
			return null;
		}
		MimeMultipart files = new MimeMultipart();
		files.parseStream(new ByteArrayInputStream(data));
		return files;
	}
}
