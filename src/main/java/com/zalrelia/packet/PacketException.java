package com.zalrelia.packet;

/**
 * Thrown when a packet cannot be encoded or decoded (bad length, bad field, unsupported type).
 */
public class PacketException extends Exception {

  public PacketException(String message) {
    super(message);
  }

  /**
   * A length over its limit, e.g. a length-prefixed field longer than 127 bytes.
   */
  public PacketException(int length,int max) {
    super("invalid length(" + length + ") over max(" + max + ")");
  }
}
