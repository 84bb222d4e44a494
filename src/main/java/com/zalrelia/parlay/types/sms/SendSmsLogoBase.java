/*
 * Adds a logo send's image and SMS format to the common send request, with senderName as the
 * sender's value name and sendSmsLogo as the default tag. In each conversion the base class
 * handles its fields first. The two extra fields then follow in the order image, smsFormat, which
 * toConfig, writeExternal, readExternal and dump all keep.
 */
package com.zalrelia.parlay.types.sms;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.protocol.parlay.SendSmsRequest;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * The sendSmsLogo request: the common send fields, the image (base64) and its SMS format.
 */
public class SendSmsLogoBase
  extends SendSmsRequest
{
  public String image;
  public String smsFormat;

  public SendSmsLogoBase() {
    super( null, "sendSmsLogo", "senderName" );
  }

  public SendSmsLogoBase( String namespace, String tag ) {
    super( namespace, tag, "senderName" );
  }

  public void finalize() {
    super.finalize();
    image = null;
    smsFormat = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    // Null or empty values are not added, so fromConfig reads them back as null.
    if ( image != null && image.length() > 0 ) node.addValue( "image", image );
    if ( smsFormat != null && smsFormat.length() > 0 ) node.addValue( "smsFormat", smsFormat );
    return node;
  }

  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    image = node.getValue( "\\image", null );
    smsFormat = node.getValue( "\\smsFormat", null );
    return true;
  }

  /**
   * readExternal must read image and then smsFormat after the base fields, as they are written
   * here.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, image );
    ObjectSerializer.write( oo, smsFormat );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    image = (String )Deserializer.read( oi );
    smsFormat = (String )Deserializer.read( oi );
  }

  /**
   * Null values print as the word null inside the quotes.
   */
  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\timage = \"" + image + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tsmsFormat = \"" + smsFormat + "\"" + Constants.LINE_SEPARATOR );
  }
}
