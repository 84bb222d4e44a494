package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.Huawei3Session;

import java.io.File;

/**
 * Gateway named "gateway.cmpp3.huawei" built on Cmpp3Gateway. Only transceiver roles get a
 * Huawei3Session.
 */
public final class Cmpp3HuaweiGateway extends Cmpp3Gateway {

  public Cmpp3HuaweiGateway(String prefix) {
    this("gateway.cmpp3.huawei", prefix);
  }

  private Cmpp3HuaweiGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // Roles ending in "transmitter" or "receiver" fall through to Cmpp3Gateway.
    if (roles.endsWith("transceiver")) {
      Huawei3Session session = new Huawei3Session(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
