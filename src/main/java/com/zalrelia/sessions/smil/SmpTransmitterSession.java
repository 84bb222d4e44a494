/*
 * Builds the DDL for a content message table in one of four database dialects, picked by a flag
 * that JdbcTypes derives from the JDBC URL, and passes a ContentMessageStore to its
 * SmpReceiverSession parent. getCreateStatements returns three slots: the CREATE TABLE text, then
 * the sequence and trigger SQL that SequenceTriggerSql yields for the same URL and table. Each
 * branch declares the same nineteen columns in the same order, with the message body held in a
 * coding integer and a content string.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.Logger;
import com.zalrelia.Constants;
import com.zalrelia.db.statement.jsm.ContentMessageStore;
import com.zalrelia.db.statement.jsm.SequenceTriggerSql;
import com.zalrelia.util.jdbc.JdbcTypes;

/**
 * Final, with a single constructor that fixes the store to a new ContentMessageStore.
 */
public final class SmpTransmitterSession extends SmpReceiverSession {
   public SmpTransmitterSession(String jdbcUrl, String tableName) {
      super(jdbcUrl, tableName, new ContentMessageStore());
   }

   /**
    * Returns an array whose length is always 3. Slot 0 is always filled, because the buffer never
    * ends up empty; slots 1 and 2 stay null when SequenceTriggerSql returns null or an empty
    * string.
    */
   protected final String[] getCreateStatements(String jdbcUrl, String tableName) {
      String[] statements = new String[3];
      StringBuffer buffer = new StringBuffer();
      buffer.append("CREATE TABLE ").append(tableName).append(" ( ").append(Constants.LINE_SEPARATOR);
      String jdbc;
      // The flag is assigned and tested in one expression; a null or empty flag skips every branch
      // and goes to the log call below. The branches match by prefix, so for example any flag
      // beginning with "oracle" takes the first branch.
      if ((jdbc = JdbcTypes.getFlag(jdbcUrl)) != null && jdbc.length() > 0) {
         // Oracle: sid is a plain INTEGER primary key with no identity clause in this statement.
         // No table-level key line follows, so createTime carries no trailing comma.
         if (jdbc.startsWith("oracle")) {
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
            // coding defaults to 15 in every branch, so a row inserted without it gets that value
            // on any dialect; content is limited to 255 characters in all four branches.
            buffer.append("coding               INTEGER         DEFAULT 15 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("content              VARCHAR2(255)   NULL,").append(Constants.LINE_SEPARATOR);
            // result defaults to -1, and registers, actType and actCode default to 0, 1 and 0, the
            // same in every branch.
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
            buffer.append("coding               INT(8)          DEFAULT 15 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("content              VARCHAR(255)    DEFAULT NULL,").append(Constants.LINE_SEPARATOR);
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
            buffer.append("coding               INTEGER         NOT NULL WITH DEFAULT 15,").append(Constants.LINE_SEPARATOR);
            buffer.append("content              VARCHAR(255),").append(Constants.LINE_SEPARATOR);
            buffer.append("result               INTEGER         NOT NULL WITH DEFAULT -1,").append(Constants.LINE_SEPARATOR);
            buffer.append("status               VARCHAR(64),").append(Constants.LINE_SEPARATOR);
            buffer.append("options              VARCHAR(255),").append(Constants.LINE_SEPARATOR);
            buffer.append("source               VARCHAR(32),").append(Constants.LINE_SEPARATOR);
            buffer.append("destination          VARCHAR(32),").append(Constants.LINE_SEPARATOR);
            // The current-time default is spelled CURRENT TIMESTAMP here, where the MySQL branch
            // uses NOW(), the SQL Server branch GETDATE() and the Oracle branch SYSDATE.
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
            buffer.append("coding               INTEGER         DEFAULT 15 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("content              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("result               INTEGER         DEFAULT -1 NOT NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("status               VARCHAR(64)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("options              VARCHAR(255)    NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("source               VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("destination          VARCHAR(32)     NULL,").append(Constants.LINE_SEPARATOR);
            buffer.append("createTime           DATETIME        DEFAULT GETDATE() NOT NULL").append(Constants.LINE_SEPARATOR);
         }
      } else {
         // Logged only for a null or empty flag; a non-empty flag that matches none of the four
         // prefixes adds no columns and logs nothing. In both cases the method continues and slot
         // 0 becomes a CREATE TABLE with an empty column list.
         Logger.log("JSM2Table.getSQL : invalid JDBC type !", 36169534507319296L);
      }

      // Example: for a flag starting with "db2" and table "cm", slot 0 is "CREATE TABLE cm ( ",
      // then nineteen column lines, then "PRIMARY KEY(sid)", then " )", with each piece except the
      // last followed by Constants.LINE_SEPARATOR.
      buffer.append(" )");
      String sql_ct;
      if ((sql_ct = buffer.toString()) != null && sql_ct.length() > 0) {
         statements[0] = sql_ct;
      }

      String sql_sq;
      // Sequence SQL for the same URL and table is kept only when it is non-null and non-empty.
      if ((sql_sq = SequenceTriggerSql.sequenceSql(jdbcUrl, tableName)) != null && sql_sq.length() > 0) {
         statements[1] = sql_sq;
      }

      String sql_tg;
      // The trigger SQL follows the same rule for slot 2; the array length stays 3 whichever slots
      // are filled.
      if ((sql_tg = SequenceTriggerSql.triggerSql(jdbcUrl, tableName)) != null && sql_tg.length() > 0) {
         statements[2] = sql_tg;
      }

      return statements;
   }
}
