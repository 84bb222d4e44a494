package com.zalrelia.soap.mm7;

/**
 * The TransactionID header entry of an MM7 envelope.
 */
public final class TransactionId
{
	private String value;

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String value)
	{
		this.value = value;
	}
}
