/*
 * Builds the DDL that creates a message table in one of four database dialects, chosen by a flag
 * that JdbcTypes derives from the JDBC URL. The constructor gives its parent a MessageTable as the
 * store. getCreateStatements returns three slots: the CREATE TABLE text, then whatever sequence
 * and trigger SQL SequenceTriggerSql yields for the same URL and table. Each dialect branch
 * declares the same twenty columns in the same order, with its own types and defaults, so a column
 * added to one branch has to be added to the other three to keep the tables alike.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.Constants;
import com.zalrelia.db.statement.jsm.MessageTable;
import com.zalrelia.db.statement.jsm.SequenceTriggerSql;
import com.zalrelia.util.jdbc.JdbcTypes;

/**
 * Final, so the create statements below cannot be overridden further; session behaviour other than
 * the DDL is inherited through Jsmil2Session.
 */
public final class Jsmil3Session extends Jsmil2Session {
   public Jsmil3Session(String jdbcUrl, String tableName) {
      // MessageTable is passed where Jsmil2Session expects a MessageStore, so it must be a
      // MessageStore subtype; this is the only constructor, so no other store can be supplied.
      super(jdbcUrl, tableName, new MessageTable());
   }

   /**
    * Returns an array whose length is always 3. Slot 0 holds the CREATE TABLE text; slots 1 and 2
    * hold sequence and trigger SQL and stay null whenever SequenceTriggerSql returns null or an
    * empty string. The URL is read three times: once here for the dialect flag and once by each
    * SequenceTriggerSql call.
    */
   protected final String[] getCreateStatements(String jdbcUrl, String tableName) {
      String[] statements = new String[3];
      StringBuffer buffer = new StringBuffer();
      buffer.append("CREATE TABLE ").append(tableName).append(" ( ").append(Constants.LINE_SEPARATOR);
      // Branches match the flag by prefix, so any flag that starts with one of the four names
      // picks that branch; a null or empty flag skips them all and reaches the log call below.
      String jdbc = JdbcTypes.getFlag(jdbcUrl);
      if (jdbc != null && jdbc.length() > 0) {
         // Oracle: sid is a plain INTEGER primary key with no identity clause in this statement,
         // unlike the other three branches. No table-level key line follows, so the last column
         // has no trailing comma.
         if (jdbc.startsWith("oracle")) {
            buffer.append("sid                  INTEGER         NOT NULL PRIMARY KEY,").append(Constants.LINE_SEPARATOR);
            buffer.append("tid                  VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("cid                  VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("lid                  VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
            // The defaults registers 0, actType 1, actCode 0 and result -1 are the same in every
            // branch, so a row inserted without these columns gets the same values on any dialect.
            buffer.append("registers            INTEGER         DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("serviceID            VARCHAR2(32)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("otherPeer            VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("actType              INTEGER         DEFAULT 1 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("actCode              INTEGER         DEFAULT 0 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("sourcePeer           VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("destinationPeers     VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("subject              VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("message              VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
            // files is 2048 characters here and in the db2 branch, but TEXT in the mysql and
            // mssqlserver branches.
            buffer.append("files                VARCHAR2(2048)  NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("result               INTEGER         DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("status               VARCHAR2(64)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("options              VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("source               VARCHAR2(32)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("destination          VARCHAR2(32)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("createTime           DATE            DEFAULT SYSDATE NOT NULL").append(Constants.LINE_SEPARATOR);
         } else if (jdbc.startsWith("mysql")) {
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
            buffer.append("message              VARCHAR(255)    DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("files                TEXT,").append(Constants.LINE_SEPARATOR);
            buffer.append("result               INT(8)          DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("status               VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("options              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("source               VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("destination          VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("createTime           TIMESTAMP DEFAULT NOW() NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("PRIMARY KEY (sid)").append(Constants.LINE_SEPARATOR);
         } else if (jdbc.startsWith("db2")) {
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
            buffer.append("message              VARCHAR(255),").append(Constants.LINE_SEPARATOR);
            buffer.append("files                VARCHAR(2048),").append(Constants.LINE_SEPARATOR);
            buffer.append("result               INTEGER         NOT NULL WITH DEFAULT -1,").append(Constants.LINE_SEPARATOR);
            buffer.append("status               VARCHAR(64),").append(Constants.LINE_SEPARATOR);
            buffer.append("options              VARCHAR(255),").append(Constants.LINE_SEPARATOR);
            buffer.append("source               VARCHAR(32),").append(Constants.LINE_SEPARATOR);
            buffer.append("destination          VARCHAR(32),").append(Constants.LINE_SEPARATOR);
            // The current-time default is written CURRENT TIMESTAMP here, where the other branches
            // use SYSDATE, NOW() and GETDATE().
            buffer.append("createTime           TIMESTAMP       NOT NULL WITH DEFAULT CURRENT TIMESTAMP,").append(Constants.LINE_SEPARATOR);
            buffer.append("PRIMARY KEY(sid)").append(Constants.LINE_SEPARATOR);
         } else if (jdbc.startsWith("mssqlserver")) {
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
            buffer.append("message              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("files                TEXT            NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("result               INTEGER         DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("status               VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("options              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("source               VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("destination          VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("createTime           DATETIME        DEFAULT GETDATE() NOT NULL").append(Constants.LINE_SEPARATOR);
         }
      } else {
         // Reached only for a null or empty flag; a non-empty flag that matches none of the four
         // prefixes adds no columns and logs nothing. In both cases the method carries on and slot
         // 0 becomes a CREATE TABLE with an empty column list.
         Logger.log("JSMIL2Table.getSQL : invalid JDBC type !", 36169534507319296L);
      }

      // Closes the column list. Example: for a flag starting with "mysql" and table "msg", slot 0
      // reads "CREATE TABLE msg ( ", then twenty column lines, then "PRIMARY KEY (sid)", then "
      // )", with each piece except the last followed by Constants.LINE_SEPARATOR.
      buffer.append(" )");
      String sql_ct;
      // The buffer always holds at least the CREATE TABLE prefix, so slot 0 is never left null.
      if ((sql_ct = buffer.toString()) != null && sql_ct.length() > 0) {
         statements[0] = sql_ct;
      }

      String sql_sq;
      // Dialect-specific sequence SQL comes from SequenceTriggerSql for the same URL and table;
      // slot 1 is filled only when the result is non-null and non-empty.
      if ((sql_sq = SequenceTriggerSql.sequenceSql(jdbcUrl, tableName)) != null && sql_sq.length() > 0) {
         statements[1] = sql_sq;
      }

      String sql_tg;
      // The trigger SQL follows the same rule for slot 2; the array keeps its length of 3
      // whichever slots end up filled.
      if ((sql_tg = SequenceTriggerSql.triggerSql(jdbcUrl, tableName)) != null && sql_tg.length() > 0) {
         statements[2] = sql_tg;
      }

      return statements;
   }
}
