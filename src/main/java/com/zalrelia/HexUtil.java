package com.zalrelia;

/**
 * Old name of Hex used by the CNGP messages.
 */
public final class HexUtil extends Hex
{
}
