package com.zalrelia.parlay;

/**
 * The Parlay X ServiceException carried in a fault's detail.
 */
public final class ServiceException
  extends SmsContent
{
  public ServiceException() {
    super( "ServiceException" );
  }

  public ServiceException( String messageId, String text, String variables[] ) {
    super( "ServiceException", messageId, text, variables );
  }
}
