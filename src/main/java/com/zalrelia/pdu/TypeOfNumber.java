package com.zalrelia.pdu;

/**
 * Texts of the SMPP address ton (type of number) values.
 */
public final class TypeOfNumber
{
  private TypeOfNumber()
  {
  }

  public static String describe(byte ton)
  {
    switch (ton) {
    case 0: return "unknown";
    case 1: return "international";
    case 2: return "national";
    case 3: return "network specific";
    case 4: return "subscriber number";
    case 5: return "alphanumeric";
    case 6: return "abbreviated";
    default:
      return "reserved";
    }
  }
}
