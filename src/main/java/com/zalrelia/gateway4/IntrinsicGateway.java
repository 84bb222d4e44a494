/*
 * Registers a CmppGateway as "gateway.cmpp.intrinsic". Connections whose roles end in
 * "transmitter" or "receiver" get an IntrinsicSession, with a work directory named by the hex id
 * under the gateway home; all other roles go to CmppGateway.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.IntrinsicSession;

import java.io.File;

public final class IntrinsicGateway extends CmppGateway {

  public IntrinsicGateway(String prefix) {
    this("gateway.cmpp.intrinsic", prefix);
  }

  private IntrinsicGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // This is a suffix check, so "transceiver" fails it and is handled by the superclass. A null
    // roles string throws NullPointerException.
    if (roles.endsWith("transmitter") || roles.endsWith("receiver")) {
      IntrinsicSession session = new IntrinsicSession(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
