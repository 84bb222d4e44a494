package com.zalrelia.adapter.jdbc;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.AdapterException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Adapter over one open JDBC connection. Its user is the JDBC type that selects the SQL dialect
 * (e.g. "mysql.5", "oracle"); its url starts as the JDBC URL and is replaced by the database
 * charset once a session has detected it.
 */
public class JdbcConnection extends Adapter
{
    private Connection connection;

    /*JDBC地址(远端)*/
    private final String remote;

    /*JDBC地址或数据库字符集*/
    private String url;

    /*JDBC类型*/
    private final String user;

    /**
     * 构造
     * @param connection 已打开的JDBC连接
     * @param url JDBC地址
     * @param user JDBC类型
     */
    public JdbcConnection(Connection connection, String url, String user)
    {
        this.connection =  connection;
        this.remote =  url;
        this.url =  url;
        this.user =  user;
    }

    /**
     * GET远端(JDBC地址)
     * @return JDBC地址
     */
    public String getRemote()
    {
        return this.remote;
    }

    /**
     * GET协议
     * @return "jdbc"
     */
    public String getProtocol()
    {
        return "jdbc";
    }

    /**
     * GET地址(JDBC地址, 或登录后探测到的数据库字符集)
     * @return 地址
     */
    public final String getUrl()
    {
        return this.url;
    }

    /**
     * SET地址
     * @param url 地址
     */
    public final void setUrl(String url)
    {
        this.url =  url;
    }

    /**
     * GET JDBC类型
     * @return JDBC类型
     */
    public final String getUser()
    {
        return this.user;
    }

    /**
     * 检测连接是否仍然有效
     * @throws AdapterException 连接已关闭或失效
     */
    public final void closeResource() throws AdapterException
    {
        try
        {
            if (this.connection == null || !this.connection.isValid(5))
            {
                throw new AdapterException("connection(" +  this.remote +  ") is not valid");
            }
        }
        catch(SQLException ex)
        {
            throw new AdapterException(ex.getMessage());
        }
    }

    public final Statement createStatement() throws SQLException
    {
        return this.connection.createStatement();
    }

    public final PreparedStatement prepareStatement(String query) throws SQLException
    {
        return this.connection.prepareStatement(query);
    }

    public final CallableStatement prepareCall(String query) throws SQLException
    {
        return this.connection.prepareCall(query);
    }

    /**
     * GET适配器状态
     * @param p 属性集合
     */
    public void fillProperties(Properties p)
    {
        p.put("jdbc url", this.remote);
        p.put("jdbc type", String.valueOf(this.user));
    }

    /**
     * 关闭JDBC连接
     * @throws AdapterException 关闭失败
     */
    public void close() throws AdapterException
    {
        try
        {
            if (this.connection != null)
            {
                this.connection.close();
            }
        }
        catch(SQLException ex)
        {
            throw new AdapterException(ex.getMessage());
        }
        finally
        {
            this.connection =  null;
        }
    }
}
