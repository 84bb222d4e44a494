package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.Huawei3Session;

import java.io.File;

/**
 * Gateway named "gateway.cmpp3.huawei" built on CmppGateway. Only transceiver roles get a
 * Huawei3Session.
 */
public final class Cmpp3HuaweiGateway extends CmppGateway {

  public Cmpp3HuaweiGateway(String prefix) {
    this("gateway.cmpp3.huawei", prefix);
  }

  private Cmpp3HuaweiGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession getSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // Roles ending in "transmitter" or "receiver" fall through to CmppGateway.
    if (roles.endsWith("transceiver")) {
      Huawei3Session session = new Huawei3Session(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getWorkDirectory(), mask);
      session.prepare(workPath);
      return session;
    } else return super.getSession(id, roles);
  }

}
