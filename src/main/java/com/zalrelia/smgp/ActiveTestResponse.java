package com.zalrelia.smgp;

import java.io.PrintWriter;

/**
  *   ＳＭＧＰ链接检测响应包。
  *
  *   定义结构如下：
  *
  *   <table>
  *   <tr><td> ulong   </td><td> command_id     </td><td> 数据包标识：0x80000004   </td></tr>
  *   <tr><td> ulong   </td><td> sequence_id    </td><td> 数据包序列编号           </td></tr>
  *   </table>
  *
  *   @see     CommandIds
  *   @see     ActiveTest
  */
public final class ActiveTestResponse extends SmgpPacket
{
  // ========================================
  //   /constructors
  // ========================================

  public ActiveTestResponse() {
    // Header-only packet, since encodeBody and decodeBody do nothing. sequence_id comes from seqId
    // or is copied from p. The no-argument form uses 0.
    super(0x80000004, 0);
  }

  public ActiveTestResponse(int seqId) {
    super(0x80000004, seqId);
  }

  public ActiveTestResponse(SmgpPacket p) {
    super(p);
  }

  // ========================================
  //   /encode/decode
  // ========================================

  public final void encodeBody() {
  }

  public final void decodeBody() {
  }

  public final void addOptionalParams() {
  }

  public final void readOptionalParams() {
  }

  // ========================================
  //   /dump
  // ========================================

  public final void dump(PrintWriter out) {
    out.println("SMGPActiveTestResponse.dump : no parameters !");
  }

}
