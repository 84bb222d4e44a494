package com.zalrelia.soap.mime;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.header.MimeHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The header fields of a MIME entity, in order. The content headers are known from the start
 * (Content-Transfer-Encoding defaults to binary); a lenient set also takes any other header it
 * reads, a strict one only the known ones.
 */
public class MimeHeaders
{
	private final Vector headers = new Vector();

	private boolean lenient = true;

	public MimeHeaders()
	{
		headers.addElement(new MimeHeader("Content-Type"));
		headers.addElement(new MimeHeader("Content-ID"));
		headers.addElement(new MimeHeader("Content-Transfer-Encoding", "binary"));
		headers.addElement(new MimeHeader("Content-Location"));
		headers.addElement(new MimeHeader("Content-Disposition"));
	}

	public final void setLenient(boolean lenient)
	{
		this.lenient = lenient;
	}

	/** the header of the name (any case), null when unknown */
	public final MimeHeader getHeader(String name)
	{
		for (int i = 0; i < headers.size(); i++)
		{
			MimeHeader header = (MimeHeader) headers.elementAt(i);
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	/** sets the value of a header, adding the header when unknown */
	public final void setHeader(String name, String value)
	{
		MimeHeader header = getHeader(name);
		if (header == null)
		{
			header = new MimeHeader(name);
			headers.addElement(header);
		}
		header.setValue(value);
	}

	public final String getContentType()
	{
		MimeHeader header = getHeader("Content-Type");
		return (header != null) ? header.getValue() : null;
	}

	/**
	 * Takes the value of a header line into its header.
	 *
	 * @return the header, null when the line is no header or (strict) names an unknown one
	 */
	public final MimeHeader findHeader(String line)
	{
		int colon = line.indexOf(':');
		if (colon <= 0)
			return null;
		String name = line.substring(0, colon).trim();
		MimeHeader header = getHeader(name);
		if (header == null)
		{
			if (!lenient)
				return null;
			header = new MimeHeader(name);
			headers.addElement(header);
		}
		header.setValue(line.substring(colon + 1).trim());
		return header;
	}

	/**
	 * Reads header lines up to the empty line that ends them; lines that are no header are
	 * skipped.
	 */
	public void parseHeaders(InputStream in) throws IOException
	{
		String line = null;
		while ((line = Deserializer.readHeaderLine(in)) != null)
		{
			if (line.length() <= 0)
			{
				break;
			}
			findHeader(line);
		}
	}

	/**
	 * Writes every header that has a value and is not hidden, then the empty line.
	 */
	public void writeHeaders(OutputStream os) throws IOException
	{
		for (int i = 0; i < headers.size(); i++)
		{
			MimeHeader header = (MimeHeader) headers.elementAt(i);
			if (header.verify() && !header.isHidden())
			{
				ObjectSerializer.writeLine(os, header.getLine());
			}
		}
		ObjectSerializer.writeLine(os, "");
	}
}
