/*
 * Keeps eight public static strings that start as base64 text and are replaced with their us-ascii
 * decoding when the class is initialised. It also holds two plain log message constants. Because
 * the fields are not final, readers see the decoded values once class loading has finished.
 */
package com.zalrelia.codec;

/**
 * base64-encoded keywords, decoded when the class is loaded
 */
public final class Keywords
{
	/**
	 * Each of these eight values is base64 text that the static block overwrites.
	 */
	public static String keyword1 = "Q2hlY2tMaWNlbmNl";
	public static String keyword2 = "ZmFpbCB0byBnZXQgb3duZXIgIQ==";
	public static String keyword3 = "ZmFpbCB0byBnZXQgbGljZW5jZSAh";
	public static String keyword4 = "bGljZW5jZSBoYXMgYmVlbiBtb2RpZmllZCAh";
	public static String keyword5 = "bGljZW5jZSBpcyBkaXNhYmxlZCAh";
	public static String keyword6 = "aW52YWxpZCByZW1vdGU=";
	public static String keyword7 = "bGljZW5jZSBpcyBleHBpcmVkICE=";
	public static String keyword8 = "ZmFpbCB0byBjaGVjayBsaWNlbmNlIG9mIHNlc3Npb24gIQ==";
	/** log text: a session was refused */
	public static final String MESSAGE_SESSIONDENIED = "session denied";
	/** log text: the peer failed authentication (its address is not allowed) */
	public static final String MESSAGE_WRONGAUTHENTICATION = "wrong authentication";
	/**
	 * The fields are decoded in order inside one try. If one decode throws, the fields before it
	 * are decoded and the rest keep their base64 text.
	 */
	static
	{
		try
		{
			keyword1 = new String(Base64Codec.decode(keyword1), "us-ascii");
			keyword2 = new String(Base64Codec.decode(keyword2), "us-ascii");
			keyword3 = new String(Base64Codec.decode(keyword3), "us-ascii");
			keyword4 = new String(Base64Codec.decode(keyword4), "us-ascii");
			keyword5 = new String(Base64Codec.decode(keyword5), "us-ascii");
			keyword6 = new String(Base64Codec.decode(keyword6), "us-ascii");
			keyword7 = new String(Base64Codec.decode(keyword7), "us-ascii");
			keyword8 = new String(Base64Codec.decode(keyword8), "us-ascii");
		}
		catch (Exception ex)
		{
			System.out.println("Keywords : " + ex.getMessage());
			System.out.println("Keywords : unexpected exit !");
		}
	}
}
