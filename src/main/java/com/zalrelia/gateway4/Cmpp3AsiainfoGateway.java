/*
 * A Cmpp3Gateway variant named "gateway.cmpp3.asiainfo" that gives transmitter and receiver
 * connections an Asiainfo3Session. It edits packets before the inherited fillEnquireAddress runs.
 * Submit packets get a normalised fee code. Deliver packets whose low four registeredDelivery bits
 * equal 1 get code 'G'.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.Validator;
import com.zalrelia.packet.Packet;
import com.zalrelia.cmpp.CmppDeliver;
import com.zalrelia.cmpp.CmppMessage;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.Asiainfo3Session;

import java.io.File;

public final class Cmpp3AsiainfoGateway extends Cmpp3Gateway {

  public Cmpp3AsiainfoGateway(String prefix) {
    this("gateway.cmpp3.asiainfo", prefix);
  }

  private Cmpp3AsiainfoGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    if (roles.endsWith("transmitter") || roles.endsWith("receiver")) {
      Asiainfo3Session session = new Asiainfo3Session(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

  /**
   * Edits the packet in place, then defers to the superclass implementation, so that
   * implementation sees the rewritten feeCode and code. Its return value is passed back unchanged.
   */
  protected final boolean fillEnquireAddress(Packet packet) {
    if (packet.commandId == 0x00000004) {
      CmppMessage request = (CmppMessage) packet;
      // A non-empty fee code is rewritten as the decimal string of Validator.toInt's result, and a
      // null or empty one becomes "0".
      if (request.feeCode != null && request.feeCode.length() > 0)
        request.feeCode = Integer.toString( Validator.toInt(request.feeCode) );
      else request.feeCode = "0";
    }
    // 处理状态报告，设置状态为 'G'
    if (packet.commandId == 0x00000005) {
      CmppDeliver deliver = (CmppDeliver) packet;
      // Only the low nibble counts: 0x11 and 0x01 both give 1 and set 'G', while 0x10 gives 0 and
      // leaves code as it was.
      if ((deliver.registeredDelivery & 0x0000000F) == 0x00000001) {
        deliver.code = 'G';
      }
    }
    return super.fillEnquireAddress(packet);
  }

}
