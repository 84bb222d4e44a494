package com.zalrelia.pdu;

/**
 * SMPP command id classes for the session role filters, and the sequence numbers the mappers give
 * new PDUs. Requests a session sends and waits on are submit_sm (4) from the ESME side and
 * deliver_sm (5) from the SMSC side; their responses carry the top bit 0x80000000. The "Bind"
 * classes are what the SMSC side of a bind sends, the plain ones what the ESME side sends.
 */
public final class PduTypeChecker
{
  // last sequence handed out by encodeCommandId
  private static int sequence = 0;

  private PduTypeChecker()
  {
  }

  /**
   * Next sequence (1 .. 0x7fffffff, then 1 again) for a new PDU of the given command; one counter
   * serves every command.
   */
  public static synchronized int encodeCommandId(int commandId)
  {
    if (++sequence <= 0) {
      sequence = 1;
    }
    return sequence;
  }

  /**
   * A request that waits for its response: submit_sm, deliver_sm, unbind or enquire_link (the
   * gateway answers those the peer sends).
   */
  public static boolean isSendableType(int commandId)
  {
    return commandId == 4 || commandId == 5 || commandId == 6 || commandId == 0x15;
  }

  /** The response to a request of isSendableType. */
  public static boolean isReceivableType(int commandId)
  {
    return isSendableType(commandId & 0x7fffffff) && (commandId & 0x80000000) != 0;
  }

  /** What an ESME transmitter sends: submit_sm. */
  public static boolean isTransmitterType(int commandId)
  {
    return commandId == 4;
  }

  /** What an ESME receiver sends back: deliver_sm_resp. */
  public static boolean isReceiverType(int commandId)
  {
    return commandId == 0x80000005;
  }

  /** What an ESME transceiver sends: submit_sm and deliver_sm_resp. */
  public static boolean isTransceiverType(int commandId)
  {
    return isTransmitterType(commandId) || isReceiverType(commandId);
  }

  /** What the SMSC side of a transmitter bind sends back: submit_sm_resp. */
  public static boolean isTransmitterBindType(int commandId)
  {
    return commandId == 0x80000004;
  }

  /** What the SMSC side of a receiver bind sends: deliver_sm (messages and receipts). */
  public static boolean isReceiverBindType(int commandId)
  {
    return commandId == 5;
  }

  /** What the SMSC side of a transceiver bind sends: submit_sm_resp and deliver_sm. */
  public static boolean isTransceiverBindType(int commandId)
  {
    return isTransmitterBindType(commandId) || isReceiverBindType(commandId);
  }
}
