package com.zalrelia.soap.mime;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.Base64Codec;
import com.zalrelia.codec.TransferEncoding;
import com.zalrelia.header.MimeHeader;
import com.zalrelia.html.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A MIME entity: its headers and either content or, for a multipart type, the parts between the
 * delimiter lines of its boundary. A part knows the boundary of the entity around it (setBoundary),
 * where its content ends; reading needs a stream that supports mark (ByteArrayInputStream,
 * BufferedInputStream), and leaves the delimiter line after a part's content in the stream.
 */
public class MimeMultipart
{
	private MimeHeaders headers;

	private byte[] content;

	private final Vector parts = new Vector();

	// boundary of the enclosing multipart, where the content of this part ends
	private String boundary;

	/**
	 * The header set of this entity; subclasses return their own kind.
	 */
	protected MimeHeaders createHeader()
	{
		return new MimeHeaders();
	}

	public final MimeHeaders getHeaders()
	{
		if (headers == null)
			headers = createHeader();
		return headers;
	}

	public final String getContentType()
	{
		return getHeaders().getContentType();
	}

	public final void setContentType(String type)
	{
		getHeaders().setHeader("Content-Type", type);
	}

	/** Content-ID without its angle brackets, null without one */
	public final String getContentId()
	{
		MimeHeader header = getHeaders().getHeader("Content-ID");
		String id = (header != null) ? header.getValue() : null;
		if (id != null && id.startsWith("<") && id.endsWith(">"))
			id = id.substring(1, id.length() - 1);
		return id;
	}

	public final void setContentId(String id)
	{
		getHeaders().setHeader("Content-ID", "<" + id + ">");
	}

	public final String getTransferEncoding()
	{
		MimeHeader header = getHeaders().getHeader("Content-Transfer-Encoding");
		return (header != null) ? header.getValue() : null;
	}

	/**
	 * For a multipart type the boundary its Content-Type names, else the boundary of the
	 * enclosing multipart.
	 */
	public final String getBoundary()
	{
		if (MimeTypes.isMultipart(getContentType()))
		{
			String own = getHeaders().getHeader("Content-Type").getParameter("boundary");
			if (own != null && own.length() > 0)
				return own;
		}
		return boundary;
	}

	public final void setBoundary(String boundary)
	{
		this.boundary = boundary;
	}

	public final String getStartDelimiter()
	{
		return "--" + getBoundary();
	}

	public final String getEndDelimiter()
	{
		return "--" + getBoundary() + "--";
	}

	/** content of a part that is no multipart (decoded) */
	public final byte[] getContent()
	{
		return content;
	}

	public final void setContent(byte[] content)
	{
		this.content = content;
	}

	public final int getPartCount()
	{
		return parts.size();
	}

	public final MimeMultipart getPart(int index)
	{
		return (MimeMultipart) parts.elementAt(index);
	}

	public final void addPart(MimeMultipart part)
	{
		parts.addElement(part);
	}

	/**
	 * Reads the headers, then the content or the parts.
	 */
	public void parseStream(InputStream in) throws IOException
	{
		MimeHeaders header = getHeaders();
		header.parseHeaders(in);

		if (!MimeTypes.isMultipart(getContentType()))
		{
			if (TransferEncoding.isBinary(getTransferEncoding()))
				setContent(readBinary(in, header));
			else
				setContent(readEncoded(in, header));
			return;
		}

		String own = getBoundary();
		if ((own == null) || (own.length() <= 0))
		{
			throw new IOException("multipart boundary is null");
		}

		String line = null;
		while ((line = Deserializer.readLine(in)) != null)
		{
			if (line.equals(getEndDelimiter()))
			{
				break;
			}
			if (line.equals(getStartDelimiter()))
			{
				MimeMultipart part = new MimeMultipart();
				part.setBoundary(own);
				part.parseStream(in);
				addPart(part);
			}
		}
	}

	/**
	 * Writes the headers, then the content or the parts between delimiter lines.
	 */
	public void writeStream(OutputStream os) throws IOException
	{
		MimeHeaders header = getHeaders();
		header.writeHeaders(os);

		if (!MimeTypes.isMultipart(getContentType()))
		{
			if (TransferEncoding.isBinary(getTransferEncoding()))
				writeBinary(os, getContent());
			else
				writeEncoded(os, header, getContent());
			return;
		}

		String own = getBoundary();
		if ((own == null) || (own.length() <= 0))
		{
			throw new IOException("multipart boundary is null");
		}
		for (int i = 0; i < getPartCount(); i++)
		{
			ObjectSerializer.writeLine(os, getStartDelimiter());
			getPart(i).writeStream(os);
		}
		ObjectSerializer.writeLine(os, getEndDelimiter());
	}

	/**
	 * The raw content up to the line break before the delimiter line of the enclosing boundary
	 * (the line break is consumed, the delimiter line is left), or up to the end of the stream
	 * without an enclosing boundary.
	 */
	protected final byte[] readBinary(InputStream in, MimeHeaders header) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		if (boundary == null)
		{
			while ((c = in.read()) >= 0)
				out.write(c);
			return out.toByteArray();
		}
		if (!in.markSupported())
		{
			throw new IOException("stream of multipart does not support mark");
		}
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// empty content: the delimiter line follows the headers at once
		if (follows(in, delimiter, 2))
			return out.toByteArray();
		while ((c = in.read()) >= 0)
		{
			if (c == '\r' && follows(in, delimiter, 1))
			{
				in.read();
				break;
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	/**
	 * true when the stream goes on with delimiter[from..]; the stream is left where it was.
	 */
	private static boolean follows(InputStream in, byte[] delimiter, int from) throws IOException
	{
		in.mark(delimiter.length);
		boolean match = true;
		for (int i = from; i < delimiter.length && match; i++)
			match = in.read() == (delimiter[i] & 0xFF);
		in.reset();
		return match;
	}

	/**
	 * The content as readBinary reads it, decoded by its transfer encoding (base64,
	 * quoted-printable; 7bit as it is).
	 */
	protected final byte[] readEncoded(InputStream in, MimeHeaders header) throws IOException
	{
		byte[] raw = readBinary(in, header);
		MimeHeader encoding = header.getHeader("Content-Transfer-Encoding");
		String name = (encoding != null) ? encoding.getValue() : null;
		if ("base64".equalsIgnoreCase(name))
		{
			try
			{
				return Base64Codec.decode(new String(raw, StandardCharsets.ISO_8859_1));
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("invalid base64 content(" + e.getMessage() + ")");
			}
		}
		if ("quoted-printable".equalsIgnoreCase(name))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < raw.length; i++)
			{
				if (raw[i] != '=')
				{
					out.write(raw[i]);
				}
				else if (i + 2 < raw.length && raw[i + 1] == '\r' && raw[i + 2] == '\n')
				{
					i += 2;	// soft line break
				}
				else if (i + 1 < raw.length && raw[i + 1] == '\n')
				{
					i += 1;
				}
				else if (i + 2 < raw.length)
				{
					try
					{
						out.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
					}
					catch (NumberFormatException e)
					{
						throw new IOException("invalid quoted-printable content(" + e.getMessage() + ")");
					}
					i += 2;
				}
			}
			return out.toByteArray();
		}
		return raw;
	}

	/**
	 * Writes the content and the line break that belongs to the next delimiter line.
	 */
	public static void writeBinary(OutputStream os, byte[] content) throws IOException
	{
		if (content != null)
			os.write(content);
		os.write('\r');
		os.write('\n');
	}

	/**
	 * Writes the content encoded by the transfer encoding of the headers (base64 in lines of 76,
	 * quoted-printable; 7bit as it is) and the line break.
	 */
	public static void writeEncoded(OutputStream os, MimeHeaders header, byte[] content) throws IOException
	{
		MimeHeader encoding = header.getHeader("Content-Transfer-Encoding");
		String name = (encoding != null) ? encoding.getValue() : null;
		byte[] bytes = (content != null) ? content : new byte[0];
		if ("base64".equalsIgnoreCase(name))
		{
			String text = Base64Codec.encode(bytes);
			for (int i = 0; i < text.length(); i += 76)
				ObjectSerializer.writeLine(os, text.substring(i, Math.min(text.length(), i + 76)));
			return;
		}
		if ("quoted-printable".equalsIgnoreCase(name))
		{
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < bytes.length; i++)
			{
				int b = bytes[i] & 0xFF;
				String item = (b >= 33 && b <= 126 && b != '=') || b == ' '
						? String.valueOf((char) b) : String.format("=%02X", b);
				if (line.length() + item.length() > 75)
				{
					ObjectSerializer.writeLine(os, line.append('=').toString());
					line.setLength(0);
				}
				line.append(item);
			}
			ObjectSerializer.writeLine(os, line.toString());
			return;
		}
		writeBinary(os, bytes);
	}

	public void describe(PrintWriter out)
	{
		describe("MIMEMultipart", out);
	}

	/**
	 * Prints the headers, the size of the content and the parts under the given name.
	 */
	protected final void describe(String name, PrintWriter out)
	{
		out.println(name + " : type = " + getContentType() + ", id = " + getContentId()
				+ ", encoding = " + getTransferEncoding()
				+ ", content = " + ((content != null) ? content.length : 0) + " bytes, parts = " + getPartCount());
		for (int i = 0; i < getPartCount(); i++)
		{
			getPart(i).describe(out);
		}
	}
}
