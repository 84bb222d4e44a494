package com.zalrelia.core.auth;

import com.zalrelia.config.Config;

import java.security.MessageDigest;

/**
 * Profile of an SMIAS or MPCP user (enterprise_code, service_code, prefix, password) and the key
 * both logins carry: the client derives it from the seed it sends in its connect, the server
 * derives it again from the received seed and compares.
 */
public final class MpcpRequestHandler extends Authenticator
{
    public MpcpRequestHandler(Config config)
    {
        super(config);
    }

    /**
     * MD5 of the enterprise code, a zero byte, the password, a zero byte and the seed in decimal.
     * A missing enterprise code or password is taken as empty, so both ends must hold the same
     * profile to agree on the key.
     * @return the 16-byte key, or null when MD5 is not available
     */
    public final byte[] deriveKey(int seed)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(getValue("\\enterprise_code", "").getBytes());
            digest.update((byte) 0);
            digest.update(getValue("\\password", "").getBytes());
            digest.update((byte) 0);
            digest.update(Integer.toString(seed).getBytes());
            return digest.digest();
        }
        catch (Exception e)
        {
            System.out.println("MPCPAuthenticate.deriveKey : " + e.getMessage());
        }
        return null;
    }
}
