/*
 * A CmppGateway named "gateway.cmpp.huawei" that gives connections whose roles end in
 * "transceiver" a HuaweiSession, with a work directory named by the hex id under the gateway home.
 */
package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.HuaweiSession;

import java.io.File;

public final class HuaweiGateway extends CmppGateway {

  public HuaweiGateway(String prefix) {
    this("gateway.cmpp.huawei", prefix);
  }

  private HuaweiGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // Transmitter and receiver roles fail this suffix test and get CmppGateway's session instead.
    if (roles.endsWith("transceiver")) {
      HuaweiSession session = new HuaweiSession(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
