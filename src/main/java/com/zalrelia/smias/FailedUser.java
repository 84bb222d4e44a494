package com.zalrelia.smias;

/**
 * One failed destination of a submit response: its index in the submit and the error code.
 */
public final class FailedUser
{
	public int userIndex;
	public byte errorCode;
}
