package com.zalrelia.smgp;

/**
 * SMGP 3.0 optional parameter link_id (Octet String, at most 20), tag 3.
 */
public final class LinkIdTlv extends TlvValue
{
  public LinkIdTlv() {
    super(3);
  }
}
