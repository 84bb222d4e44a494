/*
 * A CmppGateway registered under the fixed name "gateway.cmpp.sitech", with all behaviour
 * inherited.
 */
package com.zalrelia.gateway4;

public final class SitechGateway extends CmppGateway {

  public SitechGateway(String prefix) {
    this("gateway.cmpp.sitech", prefix);
  }

  private SitechGateway(String name, String prefix) {
    super(name, prefix);
  }

}
