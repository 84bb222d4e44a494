package com.zalrelia.util.jdbc;

/**
 * Database dialects. A dialect key is either a JDBC type name (the adapter's user, e.g. "mysql.5",
 * "oracle", "mssqlserver", "db2") or a JDBC URL, whose sub-protocol names the dialect.
 */
public final class JdbcTypes
{
    private JdbcTypes()
    {
    }

    /**
     * GET方言标志
     * @param type JDBC类型或URL
     * @return 以"oracle"、"mysql"、"db2"、"mssqlserver"开头的标志, 未知时为null
     */
    public static String getFlag(String type)
    {
        if (type == null)
        {
            return null;
        }
        String key = type.trim().toLowerCase();
        if (key.startsWith("jdbc:"))
        {
            key = key.substring(5);
            if (key.startsWith("mariadb") || key.startsWith("mysql"))
            {
                return "mysql.5";
            }
            if (key.startsWith("oracle"))
            {
                return "oracle";
            }
            if (key.startsWith("db2"))
            {
                return "db2";
            }
            if (key.startsWith("sqlserver") || key.startsWith("microsoft:sqlserver") || key.startsWith("jtds:sqlserver"))
            {
                return "mssqlserver";
            }
            return null;
        }
        if (key.startsWith("mariadb"))
        {
            return "mysql.5";
        }
        if (key.startsWith("oracle") || key.startsWith("mysql") || key.startsWith("db2") || key.startsWith("mssqlserver"))
        {
            return key;
        }
        return null;
    }

    /**
     * 是否需要在登录时探测数据库字符集(JdbcUtils.getCharset能读出的方言)
     * @param type JDBC类型或URL
     * @return [true 需要], [false 不需要]
     */
    public static boolean needsCharset(String type)
    {
        String flag =  getFlag(type);
        return (flag != null) && (flag.startsWith("oracle") || flag.startsWith("mysql"));
    }

    /**
     * 文本列是否以国家字符集(Oracle CHAR)存取
     * @param type JDBC类型或URL
     * @return [true 是], [false 否]
     */
    public static boolean isNational(String type)
    {
        String flag =  getFlag(type);
        return (flag != null) && flag.startsWith("oracle");
    }
}
