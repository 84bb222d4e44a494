package com.zalrelia.codec;

/**
 * MIME transfer-encode type
 */
public final class TransferEncoding
{
	/**
	 * check whether encoding is binary
	 * @param encoding encoding name
	 * @return boolean
	 */
	public static boolean isBinary(String encoding)
	{
		// Null, empty and unknown names count as binary. Only 7bit, base64 and quoted-printable
		// give false, in any case.
		if(encoding == null || encoding.length() <= 0)
			return true;
		else if(encoding.equalsIgnoreCase("binary"))
			return true;
		else if(encoding.equalsIgnoreCase("8bit"))
			return true;
		else if(encoding.equalsIgnoreCase("7bit"))
			return false;
		else if(encoding.equalsIgnoreCase("base64"))
			return false;
		else if(encoding.equalsIgnoreCase("quoted-printable"))
			return false;

		// all unknown encodings are binary encoding.
		return true;
	}

	/**
	 * format encoding
	 * @param encoding encoding name.
	 * @return String name after format.
	 */
	public static String normalizeEncoding(String encoding)
	{
		// Returns the lower-case canonical name. Null, empty and unknown names all give null, so
		// null does not tell them apart.
		if(encoding == null || encoding.length() <= 0)
		{
			return null;
		}
		else if(encoding.equalsIgnoreCase("binary"))
		{
			return "binary";
		}
		else if(encoding.equalsIgnoreCase("8bit"))
		{
			return "8bit";
		}
		else if(encoding.equalsIgnoreCase("7bit"))
		{
			return "7bit";
		}
		else if(encoding.equalsIgnoreCase("base64"))
		{
			return "base64";
		}
		else if(encoding.equalsIgnoreCase("quoted-printable"))
		{
			return "quoted-printable";
		}
		else
		{
			// unknown encoding
			return null;
		}
	}
}
