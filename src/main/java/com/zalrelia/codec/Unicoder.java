package com.zalrelia.codec;

/**
 * 
 * unicode coder/decoder
 * 
 */
public final class Unicoder
{
	/**
	 * it converts text to byte array. two bytes per character, first byte is MSB.
	 */
	public static byte[] toUcs2Bytes(String text)
	{
		char chs = 0;
		// Null text gives an empty array, not null.
		int  len = (text == null ? 0 : text.length());
		byte data[] = new byte[len * 2];

		for(int i=0; i<len; i++)
		{
			chs = text.charAt(i);
			// High byte first; e.g. 'A' (0x0041) becomes 0x00 0x41. Characters beyond the basic
			// plane are written as their two surrogate chars.
			data[i*2+0] = (byte)(chs >> 8);
			data[i*2+1] = (byte)(chs);
			}
		return data;
	}

	/**
	 * it converts byte array to text. it suggest that two bytes represent for one word.
	 * first byte is MSB.
	 */
	public static String fromUcs2Bytes(byte[] data)
	{
		int i  = 0;
		int ch = 0;
		int idx = 0;
		// Integer division drops an odd trailing byte; e.g. 5 bytes yield 2 characters.
		int len = (data == null ? 0 : data.length) / 2;
		StringBuffer sb = new StringBuffer();

		// Unlike toUcs2Bytes, null or empty input returns null.
		if(data == null || data.length <= 0)
			return null;
		for(i=0; i<len; i++)
		{
			ch = (data[idx+i*2] & 0xFF);
			ch = (ch << 8) | (data[idx+i*2+1] & 0xFF);
			sb.append((char)ch);
			}
		return sb.toString();
	}

	/**
	 * encode local character system to unicode.
	 */
	public static byte[] encodeUnicode(byte[] value, String lbCharSystem)
	{
		if(value == null || value.length <= 0)
			return null;
		try
		{
			String content = new String(value, lbCharSystem);

			return (toUcs2Bytes(content));
		}
		catch (Exception ex)
		{
			System.out.println("Unicoder.encode : " + ex.getMessage());
			System.out.println("Unicoder.encode : unexpected exit !");
		}
		return null;
	}

	/**
	 * decode unicode to local character system.
	 */
	public static byte[] decodeUnicode(byte[] value, String lbCharSystem)
	{
		if(value == null || value.length <= 0)
			return null;
		try
		{
			String content = fromUcs2Bytes(value);

			return (content.getBytes(lbCharSystem));
		}
		catch (Exception ex)
		{
			System.out.println("Unicoder.decode : " + ex.getMessage());
			System.out.println("Unicoder.decode : unexpected exit !");
		}
		return null;
	}
}
