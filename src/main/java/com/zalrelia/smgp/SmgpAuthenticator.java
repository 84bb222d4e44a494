package com.zalrelia.smgp;

import com.zalrelia.TimeUtil2;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.packet.ByteWriter;

import java.security.MessageDigest;

/**
 * SMGP and CNGP user profile: the login digest of account and password, the same in both.
 */
public final class SmgpAuthenticator extends Authenticator
{
  public SmgpAuthenticator(Config config) {
    super(config);
  }

  /**
   * MD5 of the account, 7 zero bytes, the password and the 10-digit timestamp MMDDHHMMSS of the
   * time, as the client sends it in login and the server checks it. Null when MD5 is missing.
   */
  public final byte[] computeAuthenticator(TimeUtil2 time) {
    try {
      ByteWriter writer = new ByteWriter();

      if ( getValue("\\account", null) != null ) {
        writer.writeString(getValue("\\account", null));
      }
      for (int i = 0; i < 7; i++) {
        writer.writeByte(0);
      }
      if ( getValue("\\password", null) != null ) {
        writer.writeString(getValue("\\password", null));
      }
      writer.writeString(time.getTimestamp());

      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(writer.getBuffer(), 0, writer.getLength());
      return digest.digest();
    }
    catch (Exception e) {
      System.out.println("SMGPAuthenticate.getAuthenticate : " + e.getMessage());
    }
    return null;
  }
}
