package com.zalrelia.util.jdbc;

import oracle.sql.CharacterSet;

/**
 * Charsets a database connection's text can be set to: their Java names, indexed (index 1 is
 * GB2312, which the Oracle branches store as raw gb2312 bytes), and the matching Oracle character
 * sets for the national-charset branches.
 */
public final class Charsets
{
    private static final String[] NAMES =  {
        "US-ASCII", "GB2312", "GBK", "UTF-8", "ISO-8859-1", "Big5", "GB18030"
    };

    private static final short[] ORACLE_IDS =  {
        CharacterSet.US7ASCII_CHARSET, CharacterSet.ZHS16CGB231280_CHARSET, CharacterSet.ZHS16GBK_CHARSET,
        CharacterSet.AL32UTF8_CHARSET, CharacterSet.WE8ISO8859P1_CHARSET, CharacterSet.ZHT16BIG5_CHARSET,
        CharacterSet.ZHS32GB18030_CHARSET
    };

    private Charsets()
    {
    }

    /**
     * GET字符集编号
     * @param name 字符集名称(不区分大小写)
     * @return 编号, 未知时为-1
     */
    public static int indexOf(String name)
    {
        for (int i = 0;(name != null) && i < NAMES.length; i++)
        {
            if (NAMES[i].equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * GET对应的Oracle字符集
     * @param name 字符集名称
     * @return Oracle字符集, 未知时为null
     */
    public static CharacterSet getCharset(String name)
    {
        int index =  indexOf(name);
        return (index >= 0) ? CharacterSet.make(ORACLE_IDS[index]) : null;
    }
}
