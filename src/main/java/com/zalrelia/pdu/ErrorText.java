/*
 * Maps an SMPP command_status value to readable text. Pdu.dumpHeader uses it to annotate the
 * status line of every dump.
 */
package com.zalrelia.pdu;

/**
 * Texts of the SMPP 3.4 command_status (and error_status_code) values.
 */
public final class ErrorText
{
  /**
   * Private so that the class is never instantiated; it holds only the static describe.
   */
  private ErrorText()
  {
  }

  /**
   * Matches on the whole 32-bit status. For example, 0x0D gives "bind failed", while 0x09, which
   * has no case, gives "reserved". Any value above 0xFF, and any negative int, also falls through
   * to "reserved".
   */
  public static String describe(int status)
  {
    switch (status) {
    case 0x00: return "no error";
    case 0x01: return "message length is invalid";
    case 0x02: return "command length is invalid";
    case 0x03: return "invalid command id";
    case 0x04: return "incorrect bind status for given command";
    case 0x05: return "ESME already in bound state";
    case 0x06: return "invalid priority flag";
    case 0x07: return "invalid registered delivery flag";
    case 0x08: return "system error";
    case 0x0A: return "invalid source address";
    case 0x0B: return "invalid destination address";
    case 0x0C: return "message id is invalid";
    case 0x0D: return "bind failed";
    case 0x0E: return "invalid password";
    case 0x0F: return "invalid system id";
    case 0x11: return "cancel SM failed";
    case 0x13: return "replace SM failed";
    case 0x14: return "message queue full";
    case 0x15: return "invalid service type";
    case 0x33: return "invalid number of destinations";
    case 0x34: return "invalid distribution list name";
    case 0x40: return "destination flag is invalid";
    case 0x42: return "invalid submit with replace request";
    case 0x43: return "invalid esm_class field data";
    case 0x44: return "cannot submit to distribution list";
    case 0x45: return "submit_sm or submit_multi failed";
    case 0x48: return "invalid source address TON";
    case 0x49: return "invalid source address NPI";
    case 0x50: return "invalid destination address TON";
    case 0x51: return "invalid destination address NPI";
    case 0x53: return "invalid system_type field";
    case 0x54: return "invalid replace_if_present flag";
    case 0x55: return "invalid number of messages";
    case 0x58: return "throttling error";
    case 0x61: return "invalid scheduled delivery time";
    case 0x62: return "invalid message validity period";
    case 0x63: return "predefined message invalid or not found";
    case 0x64: return "ESME receiver temporary app error code";
    case 0x65: return "ESME receiver permanent app error code";
    case 0x66: return "ESME receiver reject message error code";
    case 0x67: return "query_sm request failed";
    case 0xC0: return "error in the optional part of the PDU body";
    case 0xC1: return "optional parameter not allowed";
    case 0xC2: return "invalid parameter length";
    case 0xC3: return "expected optional parameter missing";
    case 0xC4: return "invalid optional parameter value";
    // 0xFE and 0xFF have their own texts, unlike the unlisted gaps below them.
    case 0xFE: return "delivery failure";
    case 0xFF: return "unknown error";
    // Every value without a case comes here, including gaps such as 0x09, 0x10 and 0x12, so
    // describe never returns null.
    default:
      return "reserved";
    }
  }
}
