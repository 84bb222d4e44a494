/*
 * Adds the text of a plain SMS send to the common send request. The base class receives senderName
 * as the sender's value name and, in the no-argument form, no namespace and the tag sendSms. Each
 * conversion runs the base part first and then handles the message field.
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
 * The sendSms request: the common send fields and the text message.
 */
public class SendSmsBase
  extends SendSmsRequest
{
  public String message;

  public SendSmsBase() {
    super( null, "sendSms", "senderName" );
  }

  public SendSmsBase( String namespace, String tag ) {
    super( namespace, tag, "senderName" );
  }

  public void finalize() {
    super.finalize();
    message = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    // Null or empty text is left out, so it reads back as null.
    if ( message != null && message.length() > 0 ) node.addValue( "message", message );
    return node;
  }

  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    message = node.getValue( "\\message", null );
    return true;
  }

  /**
   * The text follows the base fields; readExternal reads it from the same place.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, message );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    message = (String )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tmessage = \"" + message + "\"" + Constants.LINE_SEPARATOR );
  }
}
