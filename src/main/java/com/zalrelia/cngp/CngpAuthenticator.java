package com.zalrelia.cngp;

import com.zalrelia.TimeUtil2;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.packet.ByteWriter;

import java.security.MessageDigest;

/**
 * The CNGP user entry: account (client_id), password (shared secret) and the session profile
 * values, plus the login authenticator MD5(account + 7 zero bytes + password + MMDDHHMMSS).
 */
public final class CngpAuthenticator extends Authenticator
{
    public CngpAuthenticator(Config config)
    {
        super(config);
    }

    /**
     * The 16-byte authenticator for the given login time. A null account or password is left out,
     * which shortens the input rather than padding it; null comes back only if MD5 is missing.
     */
    public final byte[] computeAuthenticator(TimeUtil2 time)
    {
        try
        {
            ByteWriter writer = new ByteWriter();
            if (getValue("\\account", null) != null)
            {
                writer.writeString(getValue("\\account", null));
            }
            for (int i = 0; i < 7; i++)
            {
                writer.writeByte((byte) 0);
            }
            if (getValue("\\password", null) != null)
            {
                writer.writeString(getValue("\\password", null));
            }
            writer.writeString(time.getTimestamp());
            byte[] bytes = new byte[writer.getLength()];
            System.arraycopy(writer.getBuffer(), 0, bytes, 0, writer.getLength());
            MessageDigest digest;
            (digest = MessageDigest.getInstance("MD5")).update(bytes);
            return digest.digest();
        }
        catch (Exception e)
        {
            System.out.println("CNGPAuthenticate.getAuthenticate : " + e.getMessage());
        }
        System.out.println("CNGPAuthenticate.getAuthenticate : unexpected exit !");
        return null;
    }
}
