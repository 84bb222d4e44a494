package com.zalrelia;

/**
 * Other name of ByteUtil used by the FTP server.
 */
public final class ByteUtils extends ByteUtil
{
}
