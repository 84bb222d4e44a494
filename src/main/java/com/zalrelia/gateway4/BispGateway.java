/*
 * A plain CmppGateway registered under the fixed name "gateway.cmpp.bisp", with no behaviour of
 * its own.
 */
package com.zalrelia.gateway4;

public final class BispGateway extends CmppGateway {

  public BispGateway(String prefix) {
    this("gateway.cmpp.bisp", prefix);
  }

  private BispGateway(String name, String prefix) {
    super(name, prefix);
  }

}
