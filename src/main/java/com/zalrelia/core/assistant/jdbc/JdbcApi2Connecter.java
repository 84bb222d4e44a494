package com.zalrelia.core.assistant.jdbc;

import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.jdbc.JdbcConnection;
import com.zalrelia.adapter.jdbc.QueryRequest;

/**
 * Connecter "assistant.connection.jdbc.connecter.api2": as the api connecter, but hands each
 * session its JDBC connection as a QueryRequest naming the table of {@code <jdbc table="..."/>}
 * (the JDJ name table).
 */
public final class JdbcApi2Connecter extends JdbcApiConnecter
{
    /**
     * 构造
     * @param name 名称
     */
    public JdbcApi2Connecter(String name)
    {
        super(name, "assistant.connection.jdbc.connecter.api2");
    }

    /**
     * GET适配器: 带表名的JDBC连接
     * @return 适配器
     */
    public Adapter getAdapter()
    {
        String table =  this.getConfig().getString("\\jdbc.table", null);
        if (table == null || table.length() <= 0)
        {
            Logger.log("JdbcApi2Connecter(" +  this.getName() +  ").getAdapter : invalid name of table !", 36028797555834880L);
            return null;
        }
        JdbcConnection connection =  this.openConnection();
        return (connection != null) ? new QueryRequest(connection, table) : null;
    }
}
