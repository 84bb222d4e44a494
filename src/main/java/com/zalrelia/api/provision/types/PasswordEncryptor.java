package com.zalrelia.api.provision.types;

import com.zalrelia.Logger;
import com.zalrelia.codec.TextCodec;

import java.security.MessageDigest;

/**
 * Passwords as the provisioning requests carry them: the base64 of their MD5 digest.
 */
public final class PasswordEncryptor
{
	/**
	 * @return the encrypted password, null for null or when MD5 is not available
	 */
	public static String encrypt(String password)
	{
		if (password == null)
			return null;
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return TextCodec.encode(md5.digest(password.getBytes()));
		}
		catch (Exception e)
		{
			Logger.log("PasswordEncryptor.encrypt : " + e.getMessage(), 36028797018963968L);
			return null;
		}
	}
}
