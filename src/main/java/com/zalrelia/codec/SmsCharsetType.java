package com.zalrelia.codec;

/**
 * Short Message Service charset type definition
 */
public final class SmsCharsetType
{
	/**
	 * charset : "us-ascii"
	 */
    public static final byte US_ASCII   = 0x00;
	/**
	 * charset : "octet"
	 */
    public static final byte OCTET      = 0x03;
	/**
	 * charset : "binary"
	 */
    public static final byte BINARY     = 0x04;
	/**
	 * charset : "unicode"
	 */
    public static final byte UNICODE	= 0x08;
	/**
	 * charset : "gb2312"
	 */
    public static final byte GB2312     = 0x0F;
	/**
	 * invalid charset type
	 */
    public static final byte INVALID    = -1;

    /**
     * It converts charset name to charset type
     * @return byte
     * @param name charset name.
     */
    public static byte codeOf(String name)
    {
        // Names match case-insensitively; null, empty or any other name gives INVALID.
        if(name == null || name.length() <= 0)
            return INVALID;
        if(name.equalsIgnoreCase("us-ascii"))
            return US_ASCII;
        if(name.equalsIgnoreCase("octet"))
            return OCTET;
        if(name.equalsIgnoreCase("binary"))
            return BINARY;
        if(name.equalsIgnoreCase("unicode"))
            return UNICODE;
        if(name.equalsIgnoreCase("gb2312"))
            return GB2312;
        return INVALID;
    }

    /**
     * It converts charset type to charset name
     * @return String
     * @param code charset type.
     */
    public static String nameOf(byte code)
    {
        // Only the low four bits are matched, so upper bits are ignored; INVALID (-1) masks to
        // 0x0F and returns "gb2312".
        switch(code & 0x0F)
        {
        case US_ASCII:
            return "us-ascii";
        case OCTET:
            return "octet";
        case BINARY:
            return "binary";
        case UNICODE:
            return "unicode";
        case GB2312:
            return "gb2312";
        default:
            return "reserve";
        }
    }
    
    /**
     * It converts bytes to text
     * @return String
     * @param type charset type of bytes.
     * @param content byte array to convert.
     */
    public static String decodeText(int type, byte[] content)
    {
        if(content == null || content.length <= 0)
			return null;

		// get text
		try
		{
			// Same low-nibble masking as nameOf; every other type, including US_ASCII, OCTET and
			// BINARY, is read as ISO-8859-1, one character per byte.
			switch (type & 0x0F)
			{
			case UNICODE:
				// Two bytes per character, high byte first; an odd trailing byte is dropped.
				return Unicoder.fromUcs2Bytes(content);
			case GB2312:
				return new String(content, "gb2312");
			default:
				return new String(content, "iso8859-1");
			}
		}
		catch(Exception ex)
		{
			System.out.println("SMSCharsetType.getText : " + ex.getMessage());
			return null;
		}
    }

    /**
     * Mirror of decodeText with the same masking; in the default case characters outside
     * ISO-8859-1 become '?'.
     */
    public static byte[] encodeText(int type, String longMessage)
    {
        if(longMessage == null || longMessage.length() <= 0)
			return null;
		// text message.
		try
		{
			switch (type & 0x0F)
			{
			case GB2312:
				return longMessage.getBytes("gb2312");
			case UNICODE:
				return Unicoder.toUcs2Bytes(longMessage);
			default:
				return longMessage.getBytes("iso8859-1");
			}
		}
		catch(Exception ex)
		{
			System.out.println("SMSCharsetType.getText : " + ex.getMessage());
			return null;
		}
    }
}
