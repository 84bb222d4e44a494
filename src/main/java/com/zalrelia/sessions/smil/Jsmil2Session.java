/*
 * Session over a JDBC URL and table, handing SmilSession either a caller's MessageStore or a new
 * one.
 */
package com.zalrelia.sessions.smil;

import com.zalrelia.db.statement.jsm.MessageStore;

public class Jsmil2Session extends SmilSession {
   public Jsmil2Session(String jdbcUrl, String tableName) {
      super(jdbcUrl, tableName, new MessageStore());
   }

   public Jsmil2Session(String jdbcUrl, String tableName, MessageStore msgTable) {
      super(jdbcUrl, tableName, msgTable);
   }
}
