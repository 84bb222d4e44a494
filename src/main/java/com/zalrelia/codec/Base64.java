package com.zalrelia.codec;

/**
 * Other name of Base64Codec used by the MM7 session.
 */
public final class Base64 extends Base64Codec
{
}
