package com.zalrelia.html.uri;

/**
 * Telephone numbers as tel URIs (RFC 3966): "13900000000" and "tel:13900000000".
 */
public final class TelUriCodec
{
	private static final String SCHEME = "tel:";

	/**
	 * @return the number of a tel URI, the text itself when it has no tel scheme, null for null
	 */
	public static String fromTelUri(String uri)
	{
		if (uri == null)
			return null;
		return uri.regionMatches(true, 0, SCHEME, 0, SCHEME.length()) ? uri.substring(SCHEME.length()) : uri;
	}

	/**
	 * @return the tel URI of a number; a number that already is one is returned as it is
	 */
	public static String toTelUri(String number)
	{
		if (number == null)
			return null;
		return number.regionMatches(true, 0, SCHEME, 0, SCHEME.length()) ? number : SCHEME + number;
	}
}
