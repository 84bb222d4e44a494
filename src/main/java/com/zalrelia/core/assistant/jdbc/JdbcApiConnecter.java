/*
 * Opens a new JDBC connection through DriverManager each time a session asks for an adapter,
 * reading url, driver, user, password and type from the jdbc config element. getAdapter hands back
 * the result of openConnection, which is protected and final so a subclass can wrap the same
 * connection in another adapter. The protected constructor lets such a subclass register under its
 * own type while keeping the same session options. Any missing url or failed open is logged and
 * answered with null.
 */
package com.zalrelia.core.assistant.jdbc;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.jdbc.JdbcConnection;
import com.zalrelia.assistant.SimpleConnecter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.util.jdbc.JdbcTypes;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Connecter "assistant.connection.jdbc.connecter.api": each session it connects gets its own JDBC
 * connection, opened through DriverManager with the url, user and password of its
 * {@code <jdbc driver url user password type/>} config element.
 */
public class JdbcApiConnecter extends SimpleConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public JdbcApiConnecter(String name)
    {
        this(name, "assistant.connection.jdbc.connecter.api");
    }

    /**
     * 构造
     * @param name 名称
     * @param type 助手类型
     */
    protected JdbcApiConnecter(String name, String type)
    {
        // The same option list serves both client and server session roles, plus one JDBC-specific
        // option.
        super(type, name, new ConnecterOption[] {
            new ConnecterOption("session.client.transmitter"),
            new ConnecterOption("session.client.receiver"),
            new ConnecterOption("session.client.transceiver"),
            new ConnecterOption("session.server.transmitter"),
            new ConnecterOption("session.server.receiver"),
            new ConnecterOption("session.server.transceiver"),
            new ConnecterOption("session.jdbc.dj.kaohao")
        });
    }

    /**
     * 打开JDBC连接
     * @return JDBC适配器, 失败时为null
     */
    protected final JdbcConnection openConnection()
    {
        Config config =  this.getConfig();
        // A missing config leaves url null, so the check below rejects it before config is
        // dereferenced.
        String url =  (config != null) ? config.getString("\\jdbc.url", null) : null;
        if (url == null || url.length() <= 0)
        {
            Logger.log("JdbcApiConnecter(" +  this.getName() +  ").getAdapter : invalid jdbc url !", 36028797555834880L);
            return null;
        }

        try
        {
            String driver =  config.getString("\\jdbc.driver", null);
            if (driver != null && driver.length() > 0)
            {
                // Loading the class by name lets its static setup register the driver with
                // DriverManager; with no driver configured, DriverManager must find one on its
                // own.
                Class.forName(driver);
            }
            Connection connection =  DriverManager.getConnection(url,
                config.getString("\\jdbc.user", null), config.getString("\\jdbc.password", null));
            Logger.log("JdbcApiConnecter(" +  this.getName() +  ").getAdapter : connection(" +  url +  ") was opened !", 4503600164241408L);
            // The type falls back to a flag derived from the url, and that default is computed
            // even when a type is configured.
            return new JdbcConnection(connection, url, config.getString("\\jdbc.type", JdbcTypes.getFlag(url)));
        }
        catch(Exception ex)
        {
            // Catches ClassNotFoundException and SQLException alike; either way the session gets
            // null.
            Logger.log("JdbcApiConnecter(" +  this.getName() +  ").getAdapter : " +  ex.getMessage(), 36028797555834880L);
        }
        return null;
    }

    /**
     * GET适配器: 新打开的JDBC连接
     * @return 适配器
     */
    public Adapter getAdapter()
    {
        return this.openConnection();
    }
}
