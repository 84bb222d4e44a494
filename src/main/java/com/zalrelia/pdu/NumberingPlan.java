/*
 * Maps an address npi byte to a readable name for dumps. Values without a case, such as 2 or 5,
 * give "reserved".
 */
package com.zalrelia.pdu;

/**
 * Texts of the SMPP address npi (numbering plan indicator) values.
 */
public final class NumberingPlan
{
  private NumberingPlan()
  {
  }

  /**
   * Because the argument is a byte, any value above 127 arrives negative and falls to the default.
   */
  public static String describe(byte npi)
  {
    switch (npi) {
    case 0: return "unknown";
    case 1: return "ISDN (E163/E164)";
    case 3: return "data (X.121)";
    case 4: return "telex (F.69)";
    case 6: return "land mobile (E.212)";
    case 8: return "national";
    case 9: return "private";
    case 10: return "ERMES";
    case 14: return "internet (IP)";
    case 18: return "WAP client id";
    default:
      return "reserved";
    }
  }
}
