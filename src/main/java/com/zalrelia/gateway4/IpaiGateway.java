/*
 * A CmppGateway named "gateway.cmpp.ipai". Transmitter and receiver roles get an IpaiSession, with
 * a work directory under the gateway home named by the session id in hex; other roles are left to
 * CmppGateway.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.IpaiSession;

import java.io.File;

public final class IpaiGateway extends CmppGateway {

  public IpaiGateway(String prefix) {
    this("gateway.cmpp.ipai", prefix);
  }

  private IpaiGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // Only the suffix is checked, so a roles value ending in "transceiver" falls through to the
    // superclass.
    if (roles.endsWith("transmitter") || roles.endsWith("receiver")) {
      IpaiSession session = new IpaiSession(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
