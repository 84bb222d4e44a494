package com.zalrelia;

/**
 * Other name of Deserializer used by the CNGP messages.
 */
public final class ExternalReader extends Deserializer
{
}
