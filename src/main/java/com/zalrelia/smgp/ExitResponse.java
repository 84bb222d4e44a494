package com.zalrelia.smgp;

import java.io.PrintWriter;

/**
  *   ＳＭＧＰ退出响应包。
  *
  *   定义结构如下：
  *
  *   <table>
  *   <tr><td> ulong   </td><td> command_id     </td><td> 数据包标识：0x80000006   </td></tr>
  *   <tr><td> ulong   </td><td> sequence_id    </td><td> 数据包序列编号           </td></tr>
  *   </table>
  *
  *   没有包体参数。
  *
  *   @see     CommandIds
  */
public final class ExitResponse extends SmgpPacket
{
  // ========================================
  //   /constructors
  // ========================================

  public ExitResponse() {
    // Exit response has no body. encodeBody and decodeBody write and read nothing, so the packet
    // is only command_id and sequence_id.
    super(0x80000006, 0);
  }

  public ExitResponse(int seqId) {
    super(0x80000006, seqId);
  }

  public ExitResponse(SmgpPacket p) {
    // Copies only the base fields from p, since there are no body fields.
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
    out.println("SMGPExitResponse.dump : no parameters !");
  }

}
