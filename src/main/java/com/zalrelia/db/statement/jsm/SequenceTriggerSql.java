/*
 * Builds the DDL that numbers the sid column of a table: a sequence named after the table, and a
 * before-insert trigger that copies the sequence's next value into :new.sid. Only adapters whose
 * JdbcTypes flag starts with "oracle" get SQL. Any other or missing flag is logged, and the caller
 * receives an empty string instead of a statement.
 */
package com.zalrelia.db.statement.jsm;

import com.zalrelia.Logger;
import com.zalrelia.util.jdbc.JdbcTypes;

public final class SequenceTriggerSql {

  /**
   * For table "jsm_submit" the result is "CREATE SEQUENCE jsm_submit_sequence START WITH 1
   * INCREMENT BY 1".
   */
  public static String sequenceSql(String adapter,String table) {
    StringBuffer sql = new StringBuffer();
    String type = null;
    if ( (type = JdbcTypes.getFlag(adapter)) != null &&
        type.length() > 0) {
      if (type.startsWith("oracle")) {
        sql.append("CREATE SEQUENCE ").
            append(table).
            append("_sequence START WITH 1 INCREMENT BY 1");
      }
      else {
        Logger.log("JSMTable.getSequenceSQL : type(" + type +
                             ") not supported !",
                             9147936743096320L);
      }
    }
    else {
      Logger.log("JSMTable.getSequenceSQL : invalid JDBC type !",
                           36169534507319296L);
    }
    return sql.toString();
  }

  /**
   * The trigger reads from table + "_sequence", so the sequence from sequenceSql for the same
   * table must exist for inserts to succeed.
   */
  public static String triggerSql(String adapter,String table) {
    StringBuffer trigger = new StringBuffer();
    String type = null;
    if ( (type = JdbcTypes.getFlag(adapter)) != null &&
        type.length() > 0) {
      if (type.startsWith("oracle")) {
        trigger.
            append("CREATE TRIGGER ").append(table).append("_trigger ").
            append("BEFORE INSERT ").
            append("ON ").append(table).append(" ").
            append("FOR EACH ROW ").
            append("BEGIN ").
            append("SELECT ").append(table).
            append("_sequence.NEXTVAL INTO :new.sid FROM dual; ").
            append("END;");
      }
      else {
        Logger.log("JSMTable.getTriggerSQL : type(" + type +
                             ") not supported !",
                             9147936743096320L);
      }
    }
    else {
      Logger.log("JSMTable.getTriggerSQL : invalid JDBC type !",
                           36169534507319296L);
    }
    return trigger.toString();
  }

}
