package com.zalrelia.smgp;

/**
 * SMGP msg_format values: 0 ASCII, 3 card writing, 4 binary, 8 UCS2, 15 GB (Chinese).
 */
public final class MsgFormat
{
  private MsgFormat() {
  }

  public static String describe(byte msgFmt) {
    switch (msgFmt) {
      case 0:  return "ascii";
      case 3:  return "card writing";
      case 4:  return "binary";
      case 8:  return "ucs2";
      case 15: return "gb";
      default: return "reserve";
    }
  }
}
