package com.zalrelia.smgp;

/**
 * SMGP 3.0 optional parameter deal_result (1 byte), tag 12.
 */
public final class DealResultTlv extends TlvValue
{
  public DealResultTlv() {
    super(12);
  }
}
