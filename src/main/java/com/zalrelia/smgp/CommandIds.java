package com.zalrelia.smgp;

/**
 * SMGP command ids: requests 1 to 7 (login, submit, deliver, active_test, forward, exit, query);
 * a response carries its request's id with the top bit 0x80000000 set.
 */
public final class CommandIds
{
  private static final String[] NAMES = {
    "login", "submit", "deliver", "active_test", "forward", "exit", "query"
  };

  private CommandIds() {
  }

  public static boolean isRequest(int commandId) {
    return commandId >= 1 && commandId <= NAMES.length;
  }

  public static boolean isResponse(int commandId) {
    return (commandId & 0x80000000) != 0 && isRequest(commandId & 0x7fffffff);
  }

  /**
   * "submit", "submit_resp" ... or "unknown".
   */
  public static String nameOf(int commandId) {
    if ( isRequest(commandId) ) {
      return NAMES[commandId - 1];
    }
    if ( isResponse(commandId) ) {
      return NAMES[(commandId & 0x7fffffff) - 1] + "_resp";
    }
    return "unknown";
  }
}
