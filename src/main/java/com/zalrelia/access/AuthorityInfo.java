package com.zalrelia.access;

import com.zalrelia.core.auth.Authenticator;

/**
 * What a user may do: its profile is valid unless the profile is disabled (enable="false").
 */
public final class AuthorityInfo
{
    private final Authenticator profile;

    public AuthorityInfo(Authenticator profile)
    {
        this.profile = profile;
    }

    public boolean isValid()
    {
        return profile.getConfig() == null || profile.getConfig().isEnabled("enable");
    }
}
