package com.zalrelia.smpp;

import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;

/**
 * A user's SMPP entry: account (system_id), password, system_type, address (ton, npi, range),
 * prefix and the interface version of the bind.
 */
public final class SmppAuthenticator extends Authenticator
{
    public SmppAuthenticator(Config config)
    {
        super(config);
    }

    /**
     * A byte given in decimal or as 0x.. hex; value when unset or unreadable.
     */
    public final byte getByte(String path, byte value)
    {
        String text = getValue(path, null);
        if (text == null || text.trim().length() <= 0)
        {
            return value;
        }
        try
        {
            return (byte) Integer.decode(text.trim()).intValue();
        }
        catch (NumberFormatException e)
        {
            return value;
        }
    }

    /**
     * interface_version of the bind, from "version" (0x33 = SMPP 3.3, 0x34 = SMPP 3.4); 0x33 when
     * unset.
     */
    public final byte getVersion()
    {
        return getByte("\\version", (byte) 0x33);
    }
}
