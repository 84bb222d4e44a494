package com.zalrelia.smgp;

/**
 * SMGP 3.0 optional parameter submit_msg_type (1 byte), tag 11.
 */
public final class SubmitMsgTypeTlv extends TlvValue
{
  public SubmitMsgTypeTlv() {
    super(11);
  }
}
