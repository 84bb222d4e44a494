package com.zalrelia.html.attachment;

import com.zalrelia.Ids;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.soap.mime.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the attachments of a JSMIL record as files into a directory, one file per part (named by
 * its Content-Location, else "part" + index + the extension of its type; text in UTF-8), and
 * gives the key AttachmentReader reads them back by.
 */
public final class AttachmentWriter
{
	private AttachmentWriter()
	{
	}

	/**
	 * Writes the parts (nested multiparts flattened; a single part as one file) into dir; null
	 * files writes nothing.
	 */
	public static void write(File dir, MimeMultipart files) throws IOException
	{
		if (files == null)
		{
			return;
		}
		if (!MimeTypes.isMultipart(files.getContentType()))
		{
			writePart(dir, files, 0);
			return;
		}
		writeParts(dir, files, 0, files.getPartCount());
	}

	/**
	 * Writes the parts of files numbered from first; each nested multipart takes its own block of
	 * numbers starting at next. Returns the next unused number.
	 */
	private static int writeParts(File dir, MimeMultipart files, int first, int next) throws IOException
	{
		for (int i = 0; i < files.getPartCount(); i++)
		{
			MimeMultipart part = files.getPart(i);
			if (MimeTypes.isMultipart(part.getContentType()))
			{
				next = writeParts(dir, part, next, next + part.getPartCount());
			}
			else
			{
				writePart(dir, part, first + i);
			}
		}
		return next;
	}

	/**
	 * A SMIL presentation into a new directory under base; its key is that directory and the name
	 * of the SMIL file ("dir/x.smil"). null (nothing written) without a SMIL part.
	 */
	public static String writeRelated(File base, MimeMultipart files) throws IOException
	{
		for (int i = 0; i < files.getPartCount(); i++)
		{
			MimeMultipart part = files.getPart(i);
			if ("application/smil".equalsIgnoreCase(baseType(part.getContentType())))
			{
				String key = writeAlternative(base, files);
				return key + "/" + nameOf(part, i);
			}
		}
		return null;
	}

	/**
	 * The parts into a new directory under base; its name is the key.
	 */
	public static String writeAlternative(File base, MimeMultipart files) throws IOException
	{
		String key = Ids.next(false);
		File dir = new File(base, key);
		if (!dir.mkdirs())
		{
			throw new IOException("fail to create directory(" + dir + ")");
		}
		write(dir, files);
		return key;
	}

	private static void writePart(File dir, MimeMultipart part, int index) throws IOException
	{
		byte[] content = part.getContent();
		// text is written in UTF-8, the charset AttachmentReader reads it in
		String charset;
		if (content != null && MimeTypes.isTextType(part.getContentType())
				&& (charset = part.getHeaders().getHeader("Content-Type").getParameter("charset")) != null)
		{
			content = new String(content, charset).getBytes(StandardCharsets.UTF_8);
		}
		Files.write(new File(dir, nameOf(part, index)).toPath(), (content != null) ? content : new byte[0]);
	}

	private static String nameOf(MimeMultipart part, int index)
	{
		String name = part.getHeaders().getHeader("Content-Location").getValue();
		if (name == null || name.trim().length() <= 0)
		{
			String extension = MimeTypes.getFileExtension(part.getContentType());
			name = "part" + index + ((extension != null) ? extension : "");
		}
		// only the last segment: a part never lands outside its directory
		return new File(name.trim()).getName();
	}

	private static String baseType(String type)
	{
		return (type != null && type.indexOf(';') >= 0) ? type.substring(0, type.indexOf(';')).trim() : type;
	}
}
