package com.zalrelia.gateway4;

import com.zalrelia.Hex;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.impl.Tssx3Session;

import java.io.File;

/**
 * Gateway named "gateway.cmpp3.tssx" built on Cmpp3Gateway. Only transmitter and receiver roles get
 * a Tssx3Session.
 */
public final class Cmpp3TssxGateway extends Cmpp3Gateway {

  public Cmpp3TssxGateway(String prefix) {
    this("gateway.cmpp3.tssx", prefix);
  }

  private Cmpp3TssxGateway(String name, String prefix) {
    super(name, prefix);
  }

  public final AuthenticatedSession createSession(int id, String roles) {
    String name = getName() + ".session[" + Hex.toHex(id) + "]";
    // This is a suffix test. "transceiver" ends in neither word, so Cmpp3Gateway handles it.
    if (roles.endsWith("transmitter") || roles.endsWith("receiver")) {
      Tssx3Session session = new Tssx3Session(roles, name);
      session.setId(id);
      String mask = Hex.toHex(id);
      File workPath = new File(getHome(), mask);
      session.setHome(workPath);
      return session;
    } else return super.createSession(id, roles);
  }

}
