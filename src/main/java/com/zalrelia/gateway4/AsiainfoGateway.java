/*
 * Registers a CmppGateway under the fixed name "gateway.cmpp.asiainfo". Transmitter and receiver
 * connections get an AsiainfoSession, with a work directory named by the hex id under the gateway
 * home. Every other role string goes to CmppGateway.createSession.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.AsiainfoSession;

import java.io.File;

public final class AsiainfoGateway extends CmppGateway {

  public AsiainfoGateway(String prefix) {
    this("gateway.cmpp.asiainfo", prefix);
  }

  private AsiainfoGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // This is a suffix test, so "transceiver" matches neither word and goes to the superclass. A
    // null roles string throws NullPointerException here.
    if (roles.endsWith("transmitter") || roles.endsWith("receiver")) {
      AsiainfoSession session = new AsiainfoSession(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
