/*
 * Registers a CmppGateway as "gateway.cmpp.tssx". Roles ending in "transmitter" or "receiver" get
 * a TSSXSession, with a work directory named by the hex id under the gateway home; any other roles
 * value goes to CmppGateway.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.TSSXSession;

import java.io.File;

public final class TssxGateway extends CmppGateway {

  public TssxGateway(String prefix) {
    this("gateway.cmpp.tssx", prefix);
  }

  private TssxGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // A suffix test: "transceiver" ends in neither word and gets the superclass session. A null
    // roles string throws NullPointerException.
    if (roles.endsWith("transmitter") || roles.endsWith("receiver")) {
      TSSXSession session = new TSSXSession(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
