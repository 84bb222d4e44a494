package com.zalrelia.smgp;

/**
 * SMGP command ids by role. Upstream is what the client (SP) side sends to the ISMG: SUBMIT (2)
 * from a transmitter, DELIVER_RESP from a receiver. Downstream is what the ISMG side sends back:
 * SUBMIT_RESP to a transmitter, DELIVER (3: messages and status reports) to a receiver. A
 * transceiver does both.
 */
public final class PacketTypes
{
  private PacketTypes() {
  }

  /**
   * A request that waits for its response (it takes the session's sequence, and one from the peer
   * goes to the gateway for its answer): SUBMIT, DELIVER, ACTIVE_TEST or EXIT.
   */
  public static boolean isSendableType(int commandId) {
    return commandId == 2 || commandId == 3 || commandId == 4 || commandId == 6;
  }

  /**
   * The response to a request of isSendableType that goes through the session's transactor:
   * SUBMIT_RESP, DELIVER_RESP or ACTIVE_TEST_RESP (EXIT_RESP is read by logout itself).
   */
  public static boolean isReceivableType(int commandId) {
    return commandId == 0x80000002 || commandId == 0x80000003 || commandId == 0x80000004;
  }

  public static boolean isTransmitterUpstream(int commandId) {
    return commandId == 2;
  }

  public static boolean isReceiverUpstream(int commandId) {
    return commandId == 0x80000003;
  }

  public static boolean isTransceiverUpstream(int commandId) {
    return isTransmitterUpstream(commandId) || isReceiverUpstream(commandId);
  }

  public static boolean isTransmitterDownstream(int commandId) {
    return commandId == 0x80000002;
  }

  public static boolean isReceiverDownstream(int commandId) {
    return commandId == 3;
  }

  public static boolean isTransceiverDownstream(int commandId) {
    return isTransmitterDownstream(commandId) || isReceiverDownstream(commandId);
  }
}
