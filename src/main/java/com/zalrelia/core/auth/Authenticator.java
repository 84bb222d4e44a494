package com.zalrelia.core.auth;

import com.zalrelia.config.Config;

import java.util.Properties;

/**
 * A user's authentication entry: the config node that holds its account, password, url and the
 * other values protocols read by path (account, password, url ...).
 */
public class Authenticator
{
    private final Config config;

    public Authenticator(Config config)
    {
        this.config = config;
    }

    public final Config getConfig()
    {
        return config;
    }

    public final String getValue(String path, String value)
    {
        return (config != null) ? config.getString(path, value) : value;
    }

    public final String getParameter(String path, String value)
    {
        return getValue(path, value);
    }

    public void collectProperties(Properties properties)
    {
        String account = getValue("\\account", null);
        if (account != null)
            properties.put("account", account);
    }
}
