/*
 * Defines a packet with an empty body, whose dump prints one fixed line and no fields.
 */
package com.zalrelia.cmpp;

import java.io.PrintWriter;

public final class CMPPNackResponse extends com.zalrelia.cmpp.CmppPacket {
  public CMPPNackResponse() {
    super(-2147483648, 0);
  }
  
  /**
   * Wraps a header already read, through the parent copy constructor.
   */
  public CMPPNackResponse(CmppPacket head) {
    super(head);
  }
  
  public final void encodeBody() {}
  
  public final void decodeBody() {}
  
  public final void dump(PrintWriter out)
  {
    out.println("CMPPNackResponse.dump : no parameters !");
  }
}
