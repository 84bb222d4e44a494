package com.zalrelia.codec;

import com.zalrelia.MathUtil;

/*
 * internet checksum calculator
 */
public final class InternetChecksum
{
	/** Creates a new instance of InternetChecksum */
	public InternetChecksum()
	{
	}

	/**
	  * internet checksum calculator implementation  
	  *    
	  * @param buffer source bytes. as context of IP data gram.
	  * @param offset not used; summing always starts at index 0.
	  * @param len length of content.
	  * @return checksum. actual length of checksum is 2 bytes.
	  */
	public static int computeChecksum(byte[] buffer, int offset, int len)
	{
		int n = 0;
		int checkword = 0;

		// Words are summed low byte first and the return swaps the bytes back; an odd last byte is
		// added as a low byte. len must not exceed buffer.length.
		for (n = 0 ; n < len / 2; n++)
			checkword += (buffer[n*2] & 0xFF) | ((buffer[n*2+1] & 0xFF) << 8);

		// if size is odd, pad out with zero
		if (MathUtil.isOdd(len))
			checkword += (buffer[len - 1] & 0xFF);

		// now add any carry
		checkword = (checkword & 0x0000FFFF) + (checkword >> 16);
		// add last carry, if any
		checkword = (checkword & 0x0000FFFF) + (checkword >> 16);

		// return one's complement
		return ((~checkword & 0x000000FF) << 8) | (((~checkword >> 8) & 0x000000FF));
	}
}
