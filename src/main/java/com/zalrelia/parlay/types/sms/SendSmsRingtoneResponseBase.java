package com.zalrelia.parlay.types.sms;

/**
 * The response of sendSmsRingtone: its result, as of sendSms.
 */
public class SendSmsRingtoneResponseBase
  extends SendSmsResponseBase
{
  public SendSmsRingtoneResponseBase() {
    super( "sendSmsRingtoneResponse" );
  }
}
