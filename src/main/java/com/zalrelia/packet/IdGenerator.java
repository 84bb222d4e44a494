package com.zalrelia.packet;

import java.util.Calendar;

/**
 * Makes 64-bit message ids in the CMPP Msg_Id layout: month (4 bits), day (5), hour (5),
 * minute (6), second (6), a node number taken from the generator's name (22) and a sequence
 * (16). Gateways use them for the ids they give messages and for transmit keys.
 */
public class IdGenerator {

  private final int node;

  private int sequence;

  public IdGenerator(String name) {
    this.node = (name == null ? 0 : name.hashCode()) & 0x3FFFFF;
  }

  public final synchronized long nextId() {
    sequence = (sequence + 1) & 0xFFFF;
    Calendar now = Calendar.getInstance();
    long id = (long)(now.get(Calendar.MONTH) + 1) << 60;
    id |= (long)now.get(Calendar.DAY_OF_MONTH) << 55;
    id |= (long)now.get(Calendar.HOUR_OF_DAY) << 50;
    id |= (long)now.get(Calendar.MINUTE) << 44;
    id |= (long)now.get(Calendar.SECOND) << 38;
    id |= (long)node << 16;
    return id | sequence;
  }

  public final long next() { return nextId(); }

  /**
   * The id as "MMDDhhmmss-node-sequence".
   */
  public static String format(long id) {
    return pad((id >>> 60) & 0xF) + pad((id >>> 55) & 0x1F) + pad((id >>> 50) & 0x1F)
      + pad((id >>> 44) & 0x3F) + pad((id >>> 38) & 0x3F) + "-" + ((id >>> 16) & 0x3FFFFF) + "-" + (id & 0xFFFF);
  }

  public static String decode(long id) { return format(id); }

  private static String pad(long value) {
    return value < 10 ? "0" + value : Long.toString(value);
  }
}
