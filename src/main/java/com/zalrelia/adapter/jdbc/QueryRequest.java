package com.zalrelia.adapter.jdbc;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.AdapterException;

/**
 * A JDBC adapter handed to a session together with the name of the table it is to query.
 * Connections unwrap it with getAdapter.
 */
public final class QueryRequest extends Adapter
{
    private final JdbcConnection adapter;

    private final String tableName;

    /**
     * 构造
     * @param adapter JDBC适配器
     * @param tableName 表名
     */
    public QueryRequest(JdbcConnection adapter, String tableName)
    {
        this.adapter =  adapter;
        this.tableName =  tableName;
    }

    /**
     * GET被包装的JDBC适配器
     * @return JDBC适配器
     */
    public JdbcConnection getAdapter()
    {
        return this.adapter;
    }

    /**
     * GET表名
     * @return 表名
     */
    public String getTableName()
    {
        return this.tableName;
    }

    public String getRemote()
    {
        return this.adapter.getRemote();
    }

    public String getProtocol()
    {
        return this.adapter.getProtocol();
    }

    public void close() throws AdapterException
    {
        this.adapter.close();
    }
}
