package com.zalrelia.smgp;

/**
 * Sequence numbers the SMGP converters give new requests.
 */
public final class SmgpSequence
{
  // last sequence handed out by forCommand
  private static int sequence = 0;

  private SmgpSequence() {
  }

  /**
   * Next sequence (1 .. 0x7fffffff, then 1 again) for a new request of the given command; one
   * counter serves every command.
   */
  public static synchronized int forCommand(int commandId) {
    if ( ++sequence <= 0 ) {
      sequence = 1;
    }
    return sequence;
  }
}
