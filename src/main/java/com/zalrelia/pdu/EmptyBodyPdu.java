/*
 * Base for PDUs without body fields: packBody writes nothing and unpackBody reads nothing, leaving
 * only the base Pdu handling.
 */
package com.zalrelia.pdu;

import com.zalrelia.packet.PacketException;

public class EmptyBodyPdu extends Pdu
{
  public EmptyBodyPdu(int id, int number)
  {
    super(id, number);
  }
  public EmptyBodyPdu(Pdu src) {
    super(src);
  }
  public void packBody() throws PacketException {
  }
  public void unpackBody() throws PacketException { }
}
