/*
 * Adds a ringtone send's ringtone and SMS format to the common send request, with senderName as
 * the sender's value name and sendSmsRingtone as the default tag. Each conversion runs the base
 * class first, then the two extra fields in the order ringtone, smsFormat. All five methods keep
 * that order, and the stream layout depends on it.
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
 * The sendSmsRingtone request: the common send fields, the ringtone and its SMS format.
 */
public class SendSmsRingtoneBase
  extends SendSmsRequest
{
  public String ringtone;
  public String smsFormat;

  public SendSmsRingtoneBase() {
    super( null, "sendSmsRingtone", "senderName" );
  }

  public SendSmsRingtoneBase( String namespace, String tag ) {
    super( namespace, tag, "senderName" );
  }

  public void finalize() {
    super.finalize();
    ringtone = null;
    smsFormat = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    // Null or empty values are not added, so fromConfig reads them back as null.
    if ( ringtone != null && ringtone.length() > 0 ) node.addValue( "ringtone", ringtone );
    if ( smsFormat != null && smsFormat.length() > 0 ) node.addValue( "smsFormat", smsFormat );
    return node;
  }

  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    ringtone = node.getValue( "\\ringtone", null );
    smsFormat = node.getValue( "\\smsFormat", null );
    return true;
  }

  /**
   * readExternal must read ringtone and then smsFormat after the base fields, as they are written
   * here.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, ringtone );
    ObjectSerializer.write( oo, smsFormat );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    ringtone = (String )Deserializer.read( oi );
    smsFormat = (String )Deserializer.read( oi );
  }

  /**
   * Null values print as the word null inside the quotes.
   */
  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tringtone = \"" + ringtone + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tsmsFormat = \"" + smsFormat + "\"" + Constants.LINE_SEPARATOR );
  }
}
