package com.zalrelia.codec;

import com.zalrelia.Hex;
import com.zalrelia.Logger;

/**
 * a converter that converts text between different coding
 */
public final class CharsetConverter
{
	/** Creates a new instance of CharsetConverter */
	public CharsetConverter()
	{
	}

	/**
	 * It converts text to byte array on the given coding
	 * @param text text to be converted.
	 * @return byte array(null if fail)
	 * @param srcCoding coding of the text.
	 */
	public static byte[] encode(String text, String srcCoding)
	{
		// Null or empty text and an unsupported charset name all return null, so callers cannot
		// tell these cases apart.
		try
		{
			if(text == null || text.length() <= 0)
				return null;
			return text.getBytes(srcCoding);
		}
		catch(Exception ex)
		{
			// All four methods log under the same "convert" tag, so only the values and codings in
			// the message identify which call failed.
			Logger.log("CharsetConverter.convert : fail to convert value(" + text + ") of coding(" + srcCoding + ") !", 36046389205008384L);
			System.out.println("CharsetConverter.convert : " + ex.getMessage());
			System.out.println("CharsetConverter.convert : unexpected exit !");
			return null;
		}
	}

	/**
	 * It converts bytes to text on the given coding.
	 * @param bytes byte array to be converted.
	 * @param dstCoding coding of the text.
	 * @return String(null if fail)
	 */
	public static String decode(byte[] bytes, String dstCoding)
	{
		try
		{
			// Empty input gives null here, not an empty string.
			if(bytes == null || bytes.length <= 0)
				return null;
			return new String(bytes, dstCoding);
		}
		catch(Exception ex)
		{
			Logger.log("CharsetConverter.convert : fail to convert bytes(" + Hex.toHexString(bytes) + ") of coding(" + dstCoding + ") !", 36046389205008384L);
			System.out.println("CharsetConverter.convert : " + ex.getMessage());
			System.out.println("CharsetConverter.convert : unexpected exit !");
			return null;
		}
	}

	/**
	 * It converts text on a given source coding to on the given desination coding
	 * @param text text to be converted.
	 * @param srcCoding coding of source.
	 * @param dstCoding coding of target.
	 * @return String(null if fail)
	 */
	public static String transcode(String text, String srcCoding, String dstCoding)
	{
		try
		{
			byte bytes[] = null;

			// A null text throws inside the try and also ends as null; empty text gives an empty
			// array, which is turned into null below.
			bytes = text.getBytes(srcCoding);
			if(bytes == null || bytes.length <= 0)
				return null;
			// The bytes produced in srcCoding are read back as dstCoding, so the result is the
			// same bytes reinterpreted, not the same characters.
			return new String(bytes, dstCoding);
		}
		catch(Exception ex)
		{
			Logger.log("CharsetConverter.convert : fail to convert text(" + text + ") of coding(" + srcCoding + ") to coding(" + dstCoding + ") !", 36046389205008384L);
			System.out.println("CharsetConverter.convert : " + ex.getMessage());
			System.out.println("CharsetConverter.convert : unexpected exit !");
			return null;
		}
	}

	/**
	 * It converts bytes on a given source coding to on the given desination coding
	 * @param bytes byte array to be converted.
	 * @param srcCoding coding of source.
	 * @param dstCoding coding of target.
	 * @return byte array(null if fail)
	 */
	public static byte[] transcodeBytes(byte[] bytes, String srcCoding, String dstCoding)
	{
		try
		{
			String text = null;

			// Unlike the other methods, empty input is not rejected and gives an empty array
			// rather than null.
			text = new String(bytes, srcCoding);
			 return text.getBytes(dstCoding);
		}
		catch(Exception ex)
		{
			Logger.log("CharsetConverter.convert : fail to convert bytes(0x" + Hex.toHexString(bytes) + ") of coding(" + srcCoding + ") to coding(" + dstCoding + ") !", 36046389205008384L);
			System.out.println("CharsetConverter.convert : " + ex.getMessage());
			System.out.println("CharsetConverter.convert : unexpected exit !");
			return null;
		}
	}
}
