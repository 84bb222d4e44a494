package com.zalrelia.api.provision.types;

/**
 * The bearers a subscription is made over, by name.
 */
public final class Bearer
{
	private static final String[] names = { "SMS", "MMS", "WAP" };

	/**
	 * @return the bearer's name as the requests write it, null for an unknown bearer
	 */
	public static String fromName(String name)
	{
		for (int i = 0; name != null && i < names.length; i++)
		{
			if (names[i].equalsIgnoreCase(name.trim()))
				return names[i];
		}
		return null;
	}
}
