package com.zalrelia.core.auth;

import com.zalrelia.config.Config;

/**
 * Authentication entry of HTTP parts and of the center: its url names where they are reached.
 */
public class EncoderCodec extends Authenticator
{
    public EncoderCodec(Config config)
    {
        super(config);
    }
}
