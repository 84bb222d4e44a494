package com.zalrelia.smgp;

import java.io.PrintWriter;

/**
  *   ＳＭＧＰ链接检测请求包。
  *
  *   定义结构如下：
  *
  *   <table>
  *   <tr><td> ulong   </td><td> command_id            </td><td> 数据包标识： 0x00000004  </td></tr>
  *   <tr><td> ulong   </td><td> sequence_id           </td><td> 数据包序列编号           </td></tr>
  *   </table>
  *
  *   对方收到该消息后，回送ActiveTestResponse。
  *
  *   @see     CommandIds
  *   @see     ActiveTestResponse
  */
public final class ActiveTest extends SmgpPacket
{
  // ========================================
  //   /constructors
  // ========================================

  public ActiveTest() {
    // There is no sequence-id constructor, so a new ActiveTest has sequence_id 0 unless copied
    // from another packet. The body is empty in both directions.
    super(0x00000004, 0);
  }

  public ActiveTest(SmgpPacket p) {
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
    out.println("SMGPActiveTest.dump : no parameters !");
  }

}
