/*
 * Turns bit fields of a registered_delivery byte into short labels for dumps.
 */
package com.zalrelia.pdu;

public final class RegisteredDeliveryText
{
  // Bits 0-1 of registered_delivery
  public static String receiptText(byte receipt)
  {
    // Only the low two bits count. For example, 0x11 masks to 1, "on success or failure", and 0x03
    // masks to 3, "reserved".
    if ((receipt & 0x3) == 1) {
      return "on success or failure";
    }
    if ((receipt & 0x3) == 2) {
      return "on failure";
    }
    if ((receipt & 0x3) == 0) {
      return "none";
    }
    return "reserved";
  }

  // Bits 2-3 of registered_delivery
  public static String ackText(byte ack)
  {
    // All four masked values are covered, so no reserved label can arise here.
    if ((ack & 0xC) == 12) {
      return "both";
    }
    if ((ack & 0xC) == 4) {
      return "delivery only";
    }
    if ((ack & 0xC) == 8) {
      return "user only";
    }
    return "none";
  }

  // Bit 4 of registered_delivery
  public static String intermediateNotificationText(byte intermediate)
  {
    if ((intermediate & 0x10) != 0) {
      return "requested";
    }
    return "none";
  }
}
