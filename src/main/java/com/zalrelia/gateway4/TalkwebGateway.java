/*
 * A CmppGateway registered under the fixed name "gateway.cmpp.talkweb", with all behaviour
 * inherited.
 */
package com.zalrelia.gateway4;

public final class TalkwebGateway extends CmppGateway {

  public TalkwebGateway(String prefix) {
    this("gateway.cmpp.talkweb", prefix);
  }

  private TalkwebGateway(String name, String prefix) {
    super(name, prefix);
  }

}
