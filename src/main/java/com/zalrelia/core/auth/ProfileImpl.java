package com.zalrelia.core.auth;

import com.zalrelia.config.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * User profile of the SSMP gateways and the table sessions (JSSMP, JSMIL, JDJ): the account entry
 * with \enterprise_code, \password, \service_code and \prefix, and the key an SSMP bind carries.
 */
public final class ProfileImpl extends Authenticator
{
    public ProfileImpl(Config config)
    {
        super(config);
    }

    /**
     * The SSMP bind password: MD5 of the enterprise code, the password and the bind timestamp, so
     * both ends derive the same key from the same profile and the timestamp the bind carries. A
     * missing value is left out. Null when no MD5 digest is available.
     */
    public byte[] deriveKey(String timestamp)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String value;
            if ((value = getValue("\\enterprise_code", null)) != null)
            {
                digest.update(value.getBytes(StandardCharsets.UTF_8));
            }
            if ((value = getValue("\\password", null)) != null)
            {
                digest.update(value.getBytes(StandardCharsets.UTF_8));
            }
            if (timestamp != null)
            {
                digest.update(timestamp.getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest();
        }
        catch (Exception e)
        {
            System.out.println("SSMPProfile.deriveKey : " + e.getMessage());
        }
        return null;
    }
}
