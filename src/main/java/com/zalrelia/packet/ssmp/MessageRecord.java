package com.zalrelia.packet.ssmp;

import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the SSMP2 multipart packets (submit 6, deliver 7), the rows of the JSMIL tables: the
 * data packet fields plus a subject, a text message and the parts (files). Each part of files is
 * a MessageSender holding one part's data; on the wire the parts follow the subject and message as
 * a count (1 byte) and, for each part, its length (4 bytes) and data.
 */
public abstract class MessageRecord extends Request
{
	public String subject;

	public String message;

	public MessageBuilder files;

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
		int count = (files != null) ? files.partCount() : 0;
		if (count > 255)
		{
			throw new PacketException(count, 255);
		}
		writeByte(count);
		for (int i = 0; i < count; i++)
		{
			byte[] data = files.getPart(i).getData();
			writeInt((data != null) ? data.length : 0);
			writeBytes(data);
		}
	}

	public void decodeBody()
			throws PacketException
	{
		super.decodeBody();
		subject = readText();
		message = readText();
		int count = readUnsignedByte();
		files = null;
		if (count > 0)
		{
			files = new MessageBuilder();
			files.setCharset((byte)coding);
		}
		for (int i = 0; i < count; i++)
		{
			MessageSender part = new MessageSender();
			part.setData(readBytes(readInt()));
			files.addPart(part);
		}
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		ObjectSerializer.write(out, subject);
		ObjectSerializer.write(out, message);
		out.writeBoolean(files != null);
		if (files != null)
		{
			files.writeExternal(out);
		}
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		subject = (String)Deserializer.read(in);
		message = (String)Deserializer.read(in);
		files = null;
		if (in.readBoolean())
		{
			files = new MessageBuilder();
			files.readExternal(in);
		}
	}
}
