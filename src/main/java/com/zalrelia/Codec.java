package com.zalrelia;

/**
 * Name the protocol sessions use for TimeUtil2 (the login timestamp handed to the
 * authenticators).
 */
public final class Codec extends TimeUtil2
{
}
