package com.zalrelia.html.attachment;

import com.zalrelia.Ids;
import com.zalrelia.html.MimeTypes;
import com.zalrelia.soap.mime.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads the attachments of a JSMIL record, kept as files in a directory, into a MIME multipart:
 * each file becomes a part whose type follows its name (text in UTF-8) and whose Content-Location
 * is its name.
 */
public final class AttachmentReader
{
	private AttachmentReader()
	{
	}

	/**
	 * The files of a directory (by name) as a multipart/mixed; null when it is no directory.
	 */
	public static MimeMultipart readDirectory(File dir) throws IOException
	{
		return read(dir, "multipart/mixed", null);
	}

	/**
	 * The files of the directory name under base.
	 */
	public static MimeMultipart readMultipart(File base, String name) throws IOException
	{
		return readDirectory(new File(base, name));
	}

	/**
	 * A SMIL presentation: name is the SMIL file under base; it and the files beside it make a
	 * multipart/related whose first part (start) is the SMIL file.
	 */
	public static MimeMultipart readSmil(File base, String name) throws IOException
	{
		File smil = new File(base, name);
		return read(smil.getParentFile(), "multipart/related; type=\"application/smil\"; start=\"<"
				+ smil.getName() + ">\"", smil.getName());
	}

	private static MimeMultipart read(File dir, String type, String first) throws IOException
	{
		File[] files = (dir != null) ? dir.listFiles() : null;
		if (files == null)
		{
			return null;
		}
		Arrays.sort(files);
		MimeMultipart multipart = new MimeMultipart();
		multipart.setContentType(type + "; boundary=\"" + Ids.next(false) + "\"");
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < files.length; i++)
			{
				String name = files[i].getName();
				// the start part on the first pass, the others on the second
				if (!files[i].isFile() || (pass == 0) != name.equals(first))
				{
					continue;
				}
				MimeMultipart part = new MimeMultipart();
				String mime = MimeTypes.getMimeType(name);
				// a text file is read in UTF-8 (AttachmentWriter writes text so)
				part.setContentType((mime == null) ? "application/octet-stream"
						: mime.startsWith("text/") ? mime + "; charset=UTF-8" : mime);
				part.setContentId(name);
				part.getHeaders().setHeader("Content-Location", name);
				part.setContent(Files.readAllBytes(files[i].toPath()));
				multipart.addPart(part);
			}
		}
		return multipart;
	}
}
