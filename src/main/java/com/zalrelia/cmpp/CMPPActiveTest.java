/*
 * Defines a packet with an empty body, so encoding and decoding do nothing and dump prints one
 * fixed line.
 */
package com.zalrelia.cmpp;

import java.io.PrintWriter;

public final class CMPPActiveTest extends com.zalrelia.cmpp.CmppPacket {
  public CMPPActiveTest() {
    super(8, 0);
  }
  
  public CMPPActiveTest(int length) {
    super(8, 0);
  }
  
  /**
   * Builds from a header already read, through the parent copy constructor.
   */
  public CMPPActiveTest(CmppPacket head) {
    super(head);
  }
  
  public final void encodeBody() {}
  
  public final void decodeBody() {}
  
  public final void dump(PrintWriter out)
  {
    out.println("CMPPActiveTest.dump : no parameters !");
  }
}
