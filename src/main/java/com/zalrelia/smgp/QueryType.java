package com.zalrelia.smgp;

/**
 * SMGP query_type values: 0 total, 1 by service code.
 */
public final class QueryType
{
  private QueryType() {
  }

  public static String describe(byte queryType) {
    switch (queryType) {
      case 0:  return "total";
      case 1:  return "service code";
      default: return "reserve";
    }
  }
}
