/*
 * Maps an SMGP response status to a short English text; any code not listed, such as 3 or 40,
 * gives "unknown error".
 */
package com.zalrelia.smgp;

/**
 * SMGP status codes (the status of the responses) and their text.
 */
public final class ErrorCodes
{
  private ErrorCodes() {
  }

  public static String describe(int status) {
    // The codes come in groups of ten: 0 to 2 for system state, 10 to 12 for message structure, 20
    // to 22 for login, 30 to 39 for submit fields, and 49 alone.
    switch (status) {
      case 0:  return "success";
      case 1:  return "system busy";
      case 2:  return "too many connections";
      case 10: return "invalid message structure";
      case 11: return "invalid command id";
      case 12: return "duplicated sequence id";
      case 20: return "invalid ip address";
      case 21: return "authentication failed";
      case 22: return "version too high";
      case 30: return "invalid msg_type";
      case 31: return "invalid priority";
      case 32: return "invalid fee_type";
      case 33: return "invalid fee_code";
      case 34: return "invalid msg_format";
      case 35: return "invalid time format";
      case 36: return "invalid msg_length";
      case 37: return "validity expired";
      case 38: return "invalid query_type";
      case 39: return "routing error";
      case 49: return "invalid client_id";
      default: return "unknown error";
    }
  }
}
