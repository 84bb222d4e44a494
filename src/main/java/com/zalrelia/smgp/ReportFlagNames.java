package com.zalrelia.smgp;

/**
 * SMGP is_report values: 0 a message, 1 a status report.
 */
public final class ReportFlagNames
{
  private ReportFlagNames() {
  }

  public static String describe(byte isReport) {
    switch (isReport) {
      case 0:  return "not report";
      case 1:  return "report";
      default: return "reserve";
    }
  }
}
