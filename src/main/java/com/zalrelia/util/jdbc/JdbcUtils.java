/*
 * Both helpers run queries on the caller's Statement and close only the ResultSet they open, never
 * the statement. getCharset chooses its query from the product name in the connection metadata,
 * reads the first column of the first row, and maps that value through CHARSETS to a Java charset
 * name.
 */
package com.zalrelia.util.jdbc;

import com.zalrelia.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement helpers: read the database charset, check that a table can be queried.
 */
public final class JdbcUtils
{
    /* 数据库字符集名称 -> Java字符集名称 */
    private static final String[][] CHARSETS =  {
        {"utf8mb4", "UTF-8"}, {"utf8mb3", "UTF-8"}, {"utf8", "UTF-8"}, {"AL32UTF8", "UTF-8"},
        {"gbk", "GBK"}, {"ZHS16GBK", "GBK"}, {"gb2312", "GB2312"}, {"ZHS16CGB231280", "GB2312"},
        {"gb18030", "GB18030"}, {"ZHS32GB18030", "GB18030"}, {"big5", "Big5"}, {"ZHT16BIG5", "Big5"},
        {"latin1", "ISO-8859-1"}, {"WE8ISO8859P1", "ISO-8859-1"}, {"ascii", "US-ASCII"}, {"US7ASCII", "US-ASCII"}
    };

    private JdbcUtils()
    {
    }

    /**
     * GET数据库字符集(Oracle读NLS_CHARACTERSET, MySQL/MariaDB读character_set_database)
     * @param statement 语句
     * @return Java字符集名称; 无对应名称时为数据库给出的名称; 其它数据库为null
     * @throws SQLException 查询失败
     */
    public static String getCharset(Statement statement) throws SQLException
    {
        String product =  statement.getConnection().getMetaData().getDatabaseProductName();
        String query =  null;
        // The product name is compared in lower case by prefix, so "Oracle" and "MySQL" both
        // match.
        if (product != null && product.toLowerCase().startsWith("oracle"))
        {
            query =  "SELECT value FROM nls_database_parameters WHERE parameter = 'NLS_CHARACTERSET'";
        }
        else if (product != null && (product.toLowerCase().startsWith("mysql") || product.toLowerCase().startsWith("mariadb")))
        {
            query =  "SELECT @@character_set_database";
        }
        if (query == null)
        {
            return null;
        }

        // When the query returns no row, name stays null, so the lookup loop does not run and null
        // is returned.
        String name =  null;
        ResultSet result =  statement.executeQuery(query);
        if (result.next())
        {
            name =  result.getString(1);
        }
        result.close();

        // The lookup ignores case, so "UTF8MB4" and "al32utf8" both give "UTF-8"; a name not in
        // the table is returned as the database gave it.
        for (int i = 0;(name != null) && i < CHARSETS.length; i++)
        {
            if (CHARSETS[i][0].equalsIgnoreCase(name))
            {
                return CHARSETS[i][1];
            }
        }
        return name;
    }

    /**
     * 检查表是否可以查询
     * @param statement 语句
     * @param table 表名
     * @return 表中记录个数, 失败时为-1
     */
    public static int checkTable(Statement statement, String table)
    {
        try
        {
            // A table with no rows gives 0, so a return of 0 means empty and -1 means the query
            // failed.
            int count =  0;
            ResultSet result =  statement.executeQuery("SELECT COUNT(*) FROM " +  table);
            if (result.next())
            {
                count =  result.getInt(1);
            }
            result.close();
            return count;
        }
        catch(SQLException ex)
        {
            // A failing query, such as one on a missing table, is logged and becomes -1 instead of
            // an exception.
            Logger.log("JdbcUtils.checkTable : " +  ex.getMessage(), 36028797287399424L);
        }
        return -1;
    }
}
