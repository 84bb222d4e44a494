package com.zalrelia.parlay;

/**
 * The Parlay X PolicyException carried in a fault's detail.
 */
public final class PolicyException
  extends SmsContent
{
  public PolicyException() {
    super( "PolicyException" );
  }
}
