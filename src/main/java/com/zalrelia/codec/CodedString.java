/*
 * Holds one header value as a charset, a transfer encode type and text, and converts between that
 * state and the =?charset?Q|B?text?= encoded-word form. parseCodedString fills the three fields
 * from an encoded word and leaves content as decoded text. toCodedString reads the same fields to
 * build an encoded word again. encodeWord is a one-shot path that sets the fields on a fresh
 * instance and calls toCodedString.
 */
package com.zalrelia.codec;

import com.zalrelia.Logger;
import com.zalrelia.TextUtil;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * coded string in mail message.
 * it is content of field named "subject", "from", etc
 */
public final class CodedString
{
	/**
	 * Holds the full name "quoted-printable" or "base64" after a successful parse. toCodedString
	 * emits the bare content when this is empty or holds any other name.
	 */
	private String encodeType;
	/**
	 * This Java charset name is used both to decode parsed bytes and to encode output text. It is
	 * left as parsed even when a later step of the parse fails.
	 */
	private String charset;
	private String content;

	/** Creates a new instance of CodedString */
	public CodedString()
	{
	}

	public void finalize()
	{
		this.charset = null;
		this.content = null;
	}

	public void setEncodeType(String encodeType)
	{
		this.encodeType = encodeType;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public String getContent()
	{
		return this.content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	/**
	 * it parse encoded string.
	 */
	public boolean parseCodedString(String value)
	{
		String valueSet = null;
		String encodeType = null;
		StringTokenizer st = null;

		// When nothing lies between the markers, the whole value is kept as plain content and the
		// parse counts as a success. In that case the charset and encode type fields are not
		// touched.
		valueSet = TextUtil.substringBetween(value, "=?", "?=");
		if(valueSet == null || valueSet.length() <= 0)
		{
			this.content = value;
			Logger.log("CodedString.setCodedString : a normal string !", 4521191813414912L);
			return true;
		}

		// try to find coding.
		st = new StringTokenizer(valueSet, "?");
		if(st.hasMoreElements())
			this.charset = (String)st.nextElement();
		else
		{
			Logger.log("CodedString.setCodedString : fail to get charset(?) !", 36046389205008384L);
			return false;
		}

		// An encoded word with fewer than three '?'-separated parts is read as having an empty
		// encode type or content, so the method returns false.
		if(this.charset != null && this.charset.length() <= 0)
		{
			Logger.log("CodedString.setCodedString : invalid charset !", 36046389205008384L);
			return false;
		}
		
		//encode type (Q or B)
		encodeType = st.hasMoreElements() ? (String)st.nextElement() : "";
		if(encodeType != null && encodeType.length() <= 0)
		{
			Logger.log("CodedString.setCodedString : invalid encode type !", 36046389205008384L);
			return false;
		}
		
		//get content
		this.content = st.hasMoreElements() ? (String)st.nextElement() : "";
		// Only the third token is taken. A '?' inside the encoded text would split it, and the
		// tokens after it are ignored.
		if(this.content != null && this.content.length() <= 0)
		{
			Logger.log("CodedString.setCodedString : invalid content !", 36046389205008384L);
			return false;
		}

		try
		{
			// The letter is matched case-insensitively. It is stored as its full name so that
			// toCodedString can recognise it.
			if(encodeType.equalsIgnoreCase("Q"))
			{
				this.encodeType = "quoted-printable";
				// The quoted-printable result is then re-encoded as iso8859-1, which turns each
				// char from 0 to 255 back into one byte. Those bytes are decoded with the declared
				// charset, so the order of these two steps matters.
				this.content = QuotedPrintable.decode(this.content);
				// notice : don't change it !!!
				this.content = new String(this.content.getBytes("iso8859-1"), this.charset);
				return true;
			}
			else if(encodeType.equalsIgnoreCase("B"))
			{
				this.encodeType = "base64";
				// An unsupported charset name throws here and is reported by the catch below as a
				// false result.
				this.content = new String(Base64Codec.decode(this.content), this.charset);
				return true;
			}
			else
			{
				Logger.log("CodedString.setCodedString : unknow encode type(" + encodeType + ") !", 36046389205008384L);
				return false;
			}
		}
		catch(Exception ex)
		{
			// On failure, content may already hold the raw or partly decoded text, and encodeType
			// may already be set.
			Logger.log("CodedString.setCodedString : " +  ex.getMessage(), 36046389205008384L);
			Logger.log("CodedString.setCodedString : unexpected exit !", 36046389205008384L);
			return false;
		}
	}

	/**
	 * get string in encoded format.
	 */
	public String toCodedString()
	{
		// Empty content yields null even when an encode type is set. Empty content is checked
		// before the encode type.
		if(this.content == null || this.content.length() <= 0)
		{
			Logger.log("CodedString.getCodedString : content is null !", 9024791440785408L);
			return null;
		}
		else if(this.encodeType == null || this.encodeType.length() <= 0)
			return this.content;

		// The default is written into the field, so it stays for later calls on the same instance.
		if(this.charset == null || this.charset.length() <= 0)
			this.charset = "gb2312";

		if(this.encodeType.equalsIgnoreCase("quoted-printable"))
		{
			StringBuffer sb = new StringBuffer();

			sb.append("=?").append(this.charset).append("?");
			sb.append("Q").append("?");
			try
			{
				// The text is turned into bytes in the target charset, then widened to one char
				// per byte through iso8859-1. This is the reverse of the decode path in
				// parseCodedString.
				sb.append(QuotedPrintable.encode(new String(this.content.getBytes(this.charset), "iso8859-1")));
			}
			catch(UnsupportedEncodingException ex)
			{
				Logger.log("CodedString.getCodedString : " + ex.getMessage(), 9024791440785408L);
				// The fallback encodes the text without charset conversion, while the header still
				// names the unsupported charset.
				sb.append(QuotedPrintable.encode(this.content));
			}
			sb.append("?=");
			return sb.toString();
		}
		else if(this.encodeType.equalsIgnoreCase("base64"))
		{
			StringBuffer sb = new StringBuffer();

			sb.append("=?").append(this.charset).append("?");
			sb.append("B").append("?");
			byte[] bytes;
			try
			{
				bytes = this.content.getBytes(this.charset);
			}
			catch(UnsupportedEncodingException ex)
			{
				Logger.log("CodedString.getCodedString : " + ex.getMessage(), 9024791440785408L);
				// The fallback uses the platform default charset, but the header still names
				// this.charset.
				bytes = this.content.getBytes();
			}
			sb.append(Base64Codec.encode(bytes));
			sb.append("?=");
			return sb.toString();
		}
		else
			return this.content;
	}

	/**
	 * get string in coded format.
	 */
	public static String encodeWord(String content, String charset, String coding)
	{
		// coding is matched case-insensitively against "quoted-printable" and "base64". Any other
		// value returns content unchanged, and empty content returns null.
		CodedString s = new CodedString();

		s.setContent(content);
		s.setCharset(charset);
		s.setEncodeType(coding);
		return s.toCodedString();
	}
}
