package com.zalrelia.codec;

/**
 * base36 encoder and decoder
 */
public final class Base36Codec
{
	/**
	 * decodes a string into a value
	 *
	 * @param value String the string
	 * @return long the value
	 */
	public static long parseBase36(String value)
	{
		byte c = (byte)0x0000;
		long result = 0;
		String mapStr = "0123456789abcdefghijklmnopqrstuvwxyz";

		value = value.toLowerCase();
		for(int i=0; i<value.length(); i++)
		{
			// Horner's scheme: e.g. "z1" = 35 * 36 + 1 = 1261. More than 12 digits can overflow
			// long without notice.
			result = result * mapStr.length();
			c = (byte)value.charAt(i);
			int dig = -1;
			for(int idx=0; idx<mapStr.length(); idx++)
				if(mapStr.charAt(idx) == (char)c)
				{
					dig = idx;
					break;
				}
			result += dig;
			}
		return result;
	}
}
