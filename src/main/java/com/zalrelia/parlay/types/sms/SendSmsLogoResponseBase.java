package com.zalrelia.parlay.types.sms;

/**
 * The response of sendSmsLogo: its result, as of sendSms.
 */
public class SendSmsLogoResponseBase
  extends SendSmsResponseBase
{
  public SendSmsLogoResponseBase() {
    super( "sendSmsLogoResponse" );
  }
}
