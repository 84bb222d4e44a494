/*
 * A Cmpp3Gateway registered under the fixed name "gateway.cmpp3.aspiretech" that inherits all
 * session and packet handling unchanged.
 */
package com.zalrelia.gateway4;

public final class Cmpp3AspiretechGateway extends Cmpp3Gateway {

  public Cmpp3AspiretechGateway(String prefix) {
    this("gateway.cmpp3.aspiretech", prefix);
  }

  private Cmpp3AspiretechGateway(String name, String prefix) {
    super(name, prefix);
  }

}
