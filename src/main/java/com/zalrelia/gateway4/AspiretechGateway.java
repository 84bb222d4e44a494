/*
 * Registers a CmppGateway as "gateway.cmpp.aspiretech". Every roles value that
 * SessionRoles.hasRole accepts gets a ClientTransmitterSession, which carries the id, a name built
 * from the hex id, and a work directory named by that hex id under the gateway home.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.SessionRoles;
import com.zalrelia.session.impl.ClientTransmitterSession;

import java.io.File;

public final class AspiretechGateway extends CmppGateway {

  public AspiretechGateway(String prefix) {
    this("gateway.cmpp.aspiretech", prefix);
  }

  private AspiretechGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // SessionRoles.hasRole decides acceptance here, not a suffix test as in the sibling gateways.
    // Values it rejects fall through to CmppGateway.
    if (SessionRoles.hasRole(roles)) {
      ClientTransmitterSession session = new ClientTransmitterSession(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
