/*
 * A CmppGateway registered under the fixed name "gateway.cmpp.tssx2", with all behaviour
 * inherited.
 */
package com.zalrelia.gateway4;

public final class Tssx2Gateway extends CmppGateway {

  public Tssx2Gateway(String prefix) {
    this("gateway.cmpp.tssx2", prefix);
  }

  private Tssx2Gateway(String name, String prefix) {
    super(name, prefix);
  }

}
