/*
 * Models the login response: a status, a 16-byte server authenticator and a one-byte version. Each
 * constructor presets the version to 0x13, decodeBody overwrites it with the received value, and
 * encodeBody writes the three fields in the order decodeBody reads them. isValid checks that the
 * authenticator is exactly 16 bytes, which is also what keeps the encoded body aligned with
 * decodeBody's fixed 16-byte read.
 */
package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
  *   ＳＭＧＰ登录响应包。
  *
  *   定义结构如下：
  *
  *   <table>
  *   <tr><td> ulong      </td><td> command_id            </td><td> 数据包标识： 0x80000001  </td></tr>
  *   <tr><td> ulong      </td><td> sequence_id           </td><td> 数据包序列编号           </td></tr>
  *   <tr><td> ulong      </td><td> status                </td><td> 请求状态                 </td></tr>
  *   <tr><td> UChar[16]  </td><td> authenticator_server  </td><td> 服务器认证码             </td></tr>
  *   <tr><td> UChar      </td><td> version               </td><td> 版本，默认 0x13          </td></tr>
  *   </table>
  *
  *   @see     CommandIds
  */
public final class LoginResponse extends SmgpPacket
{
  // ========================================
  //   /fields
  // ========================================

  public int            status;
  /**
   * Must be exactly 16 bytes; encodeBody writes it without padding, so another length would shift
   * the version byte on the wire.
   */
  public byte[]         authenticatorServer;
  /**
   * Preset to 0x13 by every constructor.
   */
  public byte           version;

  // ========================================
  //   constructors
  // ========================================

  public LoginResponse() {
    super(0x80000001, 0);
    version = 0x13;
  }

  public LoginResponse(int seqId) {
    super(0x80000001, seqId);
    version = 0x13;
  }

  public LoginResponse(SmgpPacket p) {
    super(p);
    // Set after super(p) returns, so 0x13 replaces any version value present at that point.
    version = 0x13;
  }

  // ========================================
  //   /flush/clear
  // ========================================

  public final void finalize() {
    super.finalize();

    authenticatorServer = null;
  }

  public final boolean isValid() {
    // Only the authenticator is checked; status and version take any value.
    if ( authenticatorServer == null || authenticatorServer.length != 16 ) {
      Logger.logKeyed("SMGPLoginResponse.isValid : invalid authenticator_server length!",
               17179869184L,
               "SMGP_LOGIN_RESPONSE");
      return false;
    }

    return super.isValid();
  }

  // ========================================
  //   /encode/decode
  // ========================================

  public final void encodeBody() throws PacketException {
    // Body order: 4-byte status, 16 authenticator bytes, 1 version byte, 21 bytes in total when
    // the authenticator has its required length.
    writeInt(status);
    writeBytes(authenticatorServer);
    writeByte(version);
  }

  public final void decodeBody() throws PacketException {
    status = readInt();
    // Reads exactly 16 bytes whatever length the sender used.
    authenticatorServer = readBytes(16);
    version = readByte();
  }

  public final void addOptionalParams() {
  }

  public final void readOptionalParams() {
  }

  // ========================================
  //   /persist
  // ========================================

  public final void writeExternal(ObjectOutput out)
         throws IOException {
    // Same field order as the wire body; readExternal must read them in this order.
    super.writeExternal(out);
    out.writeInt(status);
    ObjectSerializer.write(out, authenticatorServer);
    out.writeByte(version);
  }

  public final void readExternal(ObjectInput in)
         throws IOException {
    super.readExternal(in);
    status = in.readInt();
    authenticatorServer = (byte[])Deserializer.read(in);
    version = in.readByte();
  }

  // ========================================
  //   /dump
  // ========================================

  public final void dump(PrintWriter out) {
    StringBuffer buf = new StringBuffer();

    buf.append("SMGPLoginResponse.dump : show parameters !")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tstatus = ")
       .append(status)
       .append(" (")
       .append(ErrorCodes.describe(status))
       .append(")")
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tauthenticator_server = 0x")
       .append(Hex.bytesToHex(authenticatorServer))
       .append(Constants.LINE_SEPARATOR);
    buf.append("\tversion = 0x")
       .append(Hex.byteToHex(version))
       .append(Constants.LINE_SEPARATOR);

    out.print(buf.toString());
  }

}
