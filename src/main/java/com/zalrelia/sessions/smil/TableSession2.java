/*
 * Builds the creation SQL for a SMIL table in one of several database dialects and opens a session
 * on such a table. getCreateStatements returns up to three statements, the table itself plus
 * whatever sequence and trigger SQL the type calls for. login reads the table name and an optional
 * directory from the session config and applies them to the connection, used as an
 * AbstractFileStore. It may set a detected charset, checks the table, resets rows whose result is
 * 0x00010000 back to -1, then records the sequence, prepares the update, insert and by-command
 * statements and marks the session authenticated, in that order.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Constants;
import com.zalrelia.Logger;
import com.zalrelia.io.adapter.ConnectionAdapter;
import com.zalrelia.db.statement.jsm.AbstractFileStore;
import com.zalrelia.db.statement.jsm.SequenceTriggerSql;
import com.zalrelia.util.jdbc.Charsets;
import com.zalrelia.util.jdbc.JdbcTypes;
import com.zalrelia.util.jdbc.JdbcUtils;

import java.io.File;
import java.sql.Statement;

/**
 * <b>SMIL 表</b>之会话基类。
 */
public abstract class TableSession2 extends SmilTableSession {

    /**
     * 构造方法。
     *
     * @param name session-id。
     * @param category session-type。
     * @param c 连接适配器。
     */
    public TableSession2(final String name, final String category, final ConnectionAdapter c) {
        super(name, category, c);
    }

    /**
     * 获取创建表的<code>SQL</code>语句。创建
     * <br>包括：<code>CREATE TABLE</code>、<code>CREATE SEQUENCE</code>、
     * <code>CREATE TRIGGER</code> 三条语句。
     *
     * @param type 表示 JDBC 的类型。
     * @param name 表的名称。
     * @return 创建表的 SQL 语句列表。
     */
    protected String[] getCreateStatements(final String type, final String name) {
        // Slot 0 holds the CREATE TABLE text, slot 1 the sequence SQL and slot 2 the trigger SQL;
        // a slot whose SQL comes back null or empty stays null, so callers must skip null entries.
        String[] list = new String[3];
        StringBuffer buffer = null;
        String sql = null;

        buffer = new StringBuffer();
        buffer.append("CREATE TABLE ").append(name).append(" ( ").append(Constants.LINE_SEPARATOR);

        // The dialect is chosen by the prefix of the flag returned for the JDBC type, so any flag
        // starting with "oracle", "mysql", "db2" or "mssqlserver" selects that branch; a null or
        // empty flag is logged and no columns are appended.
        String sub = JdbcTypes.getFlag(type);
        if (sub == null || sub.length() <= 0) {
            Logger.log("JSMILTable.getSQL : invalid JDBC type !", 36169534507319296L);
        } else {
            if (sub.startsWith("oracle")) { // Oracle
                // In the Oracle branch sid carries no generation clause of its own, unlike the
                // MySQL, DB2 and SQL Server branches; the primary key is declared inline, which is
                // why the last column, createTime, has no trailing comma.
                buffer.append("sid                  INTEGER         NOT NULL PRIMARY KEY,").append(Constants.LINE_SEPARATOR);
                buffer.append("tid                  VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("cid                  VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("lid                  VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("registers            INTEGER         DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("serviceID            VARCHAR2(32)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("otherPeer            VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("actType              INTEGER         DEFAULT 1 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("actCode              INTEGER         DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("sourcePeer           VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("destinationPeers     VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("subject              VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("files                VARCHAR2(2048)  NULL,").append(Constants.LINE_SEPARATOR);
                // The result default of -1 is the same value login writes back when it resets
                // rows.
                buffer.append("result               INTEGER         DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("status               VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("options              VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("source               VARCHAR2(32)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("destination          VARCHAR2(32)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("createTime           DATE            DEFAULT SYSDATE NOT NULL").append(Constants.LINE_SEPARATOR);
            } else if (sub.startsWith("mysql")) { // MySQL
                // MySQL generates sid with AUTO_INCREMENT and declares the primary key as a
                // separate clause at the end, so createTime here keeps its trailing comma; files
                // is TEXT rather than a bounded VARCHAR.
                buffer.append("sid                  INT(8)          NOT NULL AUTO_INCREMENT,").append(Constants.LINE_SEPARATOR);
                buffer.append("tid                  VARCHAR(64)     DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("cid                  VARCHAR(64)     DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("lid                  VARCHAR(64)     DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("registers            INT(8)          DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("serviceID            VARCHAR(32)     DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("otherPeer            VARCHAR(64)     DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("actType              INT(8)          DEFAULT 1 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("actCode              INT(8)          DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("sourcePeer           VARCHAR(64)     DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("destinationPeers     VARCHAR(255)    DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("subject              VARCHAR(255)    DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("files                TEXT,").append(Constants.LINE_SEPARATOR);
                buffer.append("result               INT(8)          DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("status               VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("options              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("source               VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("destination          VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("createTime           TIMESTAMP DEFAULT NOW() NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("PRIMARY KEY (sid)").append(Constants.LINE_SEPARATOR);
            } else if (sub.startsWith("db2")) { // DB2
                // DB2 generates sid as an identity starting at 1 and stepping by 1 with no cache,
                // and uses the WITH DEFAULT form for every defaulted column.
                buffer.append("sid                  INTEGER         NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1,INCREMENT BY 1,NO CACHE),").append(Constants.LINE_SEPARATOR);
                buffer.append("tid                  VARCHAR(64),").append(Constants.LINE_SEPARATOR);
                buffer.append("cid                  VARCHAR(64),").append(Constants.LINE_SEPARATOR);
                buffer.append("lid                  VARCHAR(64),").append(Constants.LINE_SEPARATOR);
                buffer.append("registers            INTEGER         NOT NULL WITH DEFAULT 0,").append(Constants.LINE_SEPARATOR);
                buffer.append("serviceID            VARCHAR(32),").append(Constants.LINE_SEPARATOR);
                buffer.append("otherPeer            VARCHAR(64),").append(Constants.LINE_SEPARATOR);
                buffer.append("actType              INTEGER         NOT NULL WITH DEFAULT 1,").append(Constants.LINE_SEPARATOR);
                buffer.append("actCode              INTEGER         NOT NULL WITH DEFAULT 0,").append(Constants.LINE_SEPARATOR);
                buffer.append("sourcePeer           VARCHAR(64),").append(Constants.LINE_SEPARATOR);
                buffer.append("destinationPeers     VARCHAR(255),").append(Constants.LINE_SEPARATOR);
                buffer.append("subject              VARCHAR(255),").append(Constants.LINE_SEPARATOR);
                buffer.append("files                VARCHAR(2048),").append(Constants.LINE_SEPARATOR);
                buffer.append("result               INTEGER         NOT NULL WITH DEFAULT -1,").append(Constants.LINE_SEPARATOR);
                buffer.append("status               VARCHAR(64),").append(Constants.LINE_SEPARATOR);
                buffer.append("options              VARCHAR(255),").append(Constants.LINE_SEPARATOR);
                buffer.append("source               VARCHAR(32),").append(Constants.LINE_SEPARATOR);
                buffer.append("destination          VARCHAR(32),").append(Constants.LINE_SEPARATOR);
                buffer.append("createTime           TIMESTAMP       NOT NULL WITH DEFAULT CURRENT TIMESTAMP,").append(Constants.LINE_SEPARATOR);
                buffer.append("PRIMARY KEY(sid)").append(Constants.LINE_SEPARATOR);
            } else if (sub.startsWith("mssqlserver")) { // MS SQLServer
                // SQL Server generates sid with IDENTITY(1,1) and declares it the primary key
                // inline, so the final column has no comma.
                buffer.append("sid                  INTEGER         IDENTITY(1,1) PRIMARY KEY,").append(Constants.LINE_SEPARATOR);
                buffer.append("tid                  VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("cid                  VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("lid                  VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("registers            INTEGER         DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("serviceID            VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("otherPeer            VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("actType              INTEGER         DEFAULT 1 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("actCode              INTEGER         DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("sourcePeer           VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("destinationPeers     VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("subject              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("files                TEXT            NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("result               INTEGER         DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("status               VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("options              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("source               VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("destination          VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
                buffer.append("createTime           DATETIME        DEFAULT GETDATE() NOT NULL").append(Constants.LINE_SEPARATOR);
            }
        }
        buffer.append(" )");
        if ((sql = buffer.toString()) != null && sql.length() > 0) {
            list[0] = sql;
        }
        // Sequence and trigger SQL are delegated to SequenceTriggerSql with the same type and name
        // as the table, so all three statements refer to the same table.
        if ((sql = SequenceTriggerSql.sequenceSql(type, name)) != null && sql.length() > 0) {
            list[1] = sql;
        }
        if ((sql = SequenceTriggerSql.triggerSql(type, name)) != null && sql.length() > 0) {
            list[2] = sql;
        }
        return list;
    }

    /**
     * 检查并设置能否打开。
     *
     * @return true = 打开成功，false = 打开失败。
     */
    public boolean login() {
        // Declared outside the try block so the finally block can close it whichever step fails.
        Statement stmt = null;
        boolean flag = false;
        // tableName is re-read from the config on every login and is the name used in the reset
        // update and in all three prepare calls below.
        tableName = getConfig().getString("\\table.name", null);

        // A missing or empty table name ends login with false before the connection is touched.
        if (tableName == null || tableName.length() <= 0) {
            Logger.log("JSMILTableSession(" + getId() + ").login : invalid name of table !", 36028797287399424L);
        } else {
            AbstractFileStore file = null;
            if ((file = (AbstractFileStore) getConnection()) == null) {
                Logger.log("JSMILTableSession(" + getId() + ").login : connection is null !", 36028797287399424L);
            } else {
                // The directory setting is optional: if it is absent or empty nothing is set, and
                // if it does not name an existing directory the problem is only logged and login
                // goes on.
                String dir = getConfig().getString("\\directory", null);
                // 目录验证.
                if (dir != null && dir.length() > 0) {
                    File directory = null;
                    if ((directory = new File(dir)).exists() && directory.isDirectory()) {
                        file.setFile(directory);
                        Logger.log("JSMILTableSession(" + getId() + ").login : directory(" + dir + ") was set !", 4503599895805952L);
                    } else {
                        Logger.log("JSMILTableSession(" + getId() + ").login : invalid directory(" + dir + ") !", 36028797287399424L);
                    }
                }

                // Any exception from creating the statement, detecting the charset, checking the
                // table, running the reset or preparing statements is logged and leaves flag
                // false, so login returns false and the session is not marked authenticated.
                try {
                    // s starts at -1 so that it only reaches setSequence after checkTable has
                    // returned a non-negative value.
                    int s = -1;
                    stmt = file.createStatement();
                    // 检测并设置字符集.
                    if (JdbcTypes.needsCharset(file.getUser())) {
                        // The charset is read from the database through the open statement and
                        // passed to setUrl only when Charsets.indexOf finds it (index 0 or more);
                        // otherwise the connection is left unchanged.
                        String set = JdbcUtils.getCharset(stmt);
                        if (Charsets.indexOf(set) >= 0) {
                            file.setUrl(set);
                            Logger.log("JSMILTableSession(" + getId() + ").login : charset(" + set + ") was automatically set !", 4503599895805952L);
                        }
                    }

                    // 检查表.
                    if ((s = checkTable(stmt, file.getUser(), tableName)) < 0) {
                        Logger.log("JSMILTableSession(" + getId() + ").login : fail to check table(" + tableName + ") !", 36028797287399424L);
                    } else {
                        // 将 result 为 0x00010000 的记录重置为 -1.
                        StringBuffer buffer = new StringBuffer();
                        // For a table named T this yields "UPDATE T SET result = -1 WHERE result =
                        // 65536", since appending the int 0x00010000 writes its decimal form.
                        buffer.append("UPDATE ").append(tableName).append(" SET result = ").append(-1).append(" WHERE result = ").append(0x00010000);
                        // The reset runs before the prepare calls, so rows left holding 0x00010000
                        // already read -1 when the prepared statements are first used.
                        stmt.executeUpdate(buffer.toString());
                        // The statement is closed once the update is done; under JDBC, closing an
                        // already closed Statement has no effect, so the close in finally does no
                        // harm.
                        stmt.close();
                        // 记录.
                        setSequence(s);
                        // The three prepare calls run only after the table check passes, and
                        // setAuthenticated(true) with flag = true follows them, so an exception in
                        // any one of them leaves the session unauthenticated.
                        file.prepareUpdate(tableName);
                        file.prepareInsert(tableName);
                        file.prepareByCommand(tableName);
                        setAuthenticated(true);
                        flag = true;
                    }
                } catch (Exception e) {
                    Logger.log("JSMILTableSession(" + getId() + ").login : " + e.getMessage(), 36028797287399424L);
                    Logger.log("JSMILTableSession(" + getId() + ").login : unexpected exit !", 36028797287399424L);
                } finally {
                    if (stmt != null) {
                        try {
                            // Errors from closing are swallowed so they cannot replace the result
                            // already held in flag.
                            stmt.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
        return flag;
    }
}
