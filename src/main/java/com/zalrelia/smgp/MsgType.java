package com.zalrelia.smgp;

/**
 * SMGP msg_type values: 0 MO, 6 MT, 7 point to point.
 */
public final class MsgType
{
  private MsgType() {
  }

  public static String describe(byte msgType) {
    switch (msgType) {
      case 0:  return "MO";
      case 6:  return "MT";
      case 7:  return "point to point";
      default: return "reserve";
    }
  }
}
