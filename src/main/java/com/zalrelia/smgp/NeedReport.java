package com.zalrelia.smgp;

/**
 * SMGP need_report values: 0 no report, 1 report wanted.
 */
public final class NeedReport
{
  private NeedReport() {
  }

  public static String describe(byte needReport) {
    switch (needReport) {
      case 0:  return "no report";
      case 1:  return "need report";
      default: return "reserve";
    }
  }
}
