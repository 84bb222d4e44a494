/*
 * Turns full-width ASCII variants from U+FF01 to U+FF5E into ordinary ASCII characters and copies
 * all other characters unchanged.
 */
package com.zalrelia.codec;

/**
 * decode wide characters to standard characters
 */
public final class WideCharDecoder
{
	/**
	 * decode
	 * @param value text containing wide characters.
	 * @return String
	 */
    public static String decode(String value)
    {
		int i;
		byte[] bytes = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			for(i=0; i<value.length(); i++)
			{
				String character = value.substring(i, (i + 1));
				bytes = character.getBytes("unicode");
				// Java's "unicode" charset writes a two-byte byte-order mark first, so bytes[2]
				// and bytes[3] are the high and low byte. For U+FF21 they are FF and 21, and
				// adding 0x20 with a zero high byte gives 0x41, which is 'A'.
				if((bytes[2] & 0xFF) == 0xFF && (bytes[3] & 0xFF) >= 0x01 && (bytes[3] & 0xFF) <= 0x5E)
				{
					bytes[3] += 0x0020;
					bytes[2] = 0x00;
					sb.append(new String(bytes, "unicode"));
					continue;
				}
				else
				{
					sb.append(character);
					continue;
				}
			}
		}
		catch(Exception ex)
		{
			// On an exception, the text converted so far is returned.
			System.out.println("ChineseCoder.decode : " + ex.getMessage());
			System.out.println("ChineseCoder.decode : unexpected exit !");
		}

		return sb.toString();
    }
}
