package com.zalrelia;

/**
 * Other name of ObjectSerializer used by the CNGP messages.
 */
public final class ExternalWriter extends ObjectSerializer
{
}
