package com.zalrelia.parlay.types.message;

import com.zalrelia.parlay.types.sms.SendSmsResponseBase;

/**
 * The response of sendMessage: its result, as of sendSms.
 */
public class SendMessageResponseBase
  extends SendSmsResponseBase
{
  public SendMessageResponseBase( String namespace, String tag ) {
    super( namespace, tag );
  }
}
