/*
 * Adds the subject and priority of a multimedia send to the common send request. The base
 * constructor receives senderAddress as the sender's value name, where the SMS sends pass
 * senderName. Each of the four conversions runs the base class first and then handles the two
 * extra fields, so they always follow the base fields in the tree, the stream and the dump.
 */
package com.zalrelia.parlay.types.message;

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
 * The sendMessage (multimedia) request: the common send fields with the sender as
 * senderAddress, the subject and the priority. The content goes as an attachment, which these
 * envelopes do not carry.
 */
public class SendMessageBase
  extends SendSmsRequest
{
  public String subject;
  public String priority;

  public SendMessageBase( String namespace, String tag ) {
    super( namespace, tag, "senderAddress" );
  }

  public void finalize() {
    super.finalize();
    subject = null;
    priority = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    // Null or empty values are not added, so fromConfig reads them back as null.
    if ( subject != null && subject.length() > 0 ) node.addValue( "subject", subject );
    if ( priority != null && priority.length() > 0 ) node.addValue( "priority", priority );
    return node;
  }

  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    subject = node.getValue( "\\subject", null );
    priority = node.getValue( "\\priority", null );
    return true;
  }

  /**
   * Subject then priority after the base fields; readExternal reads them in this order.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, subject );
    ObjectSerializer.write( oo, priority );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    subject = (String )Deserializer.read( oi );
    priority = (String )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tsubject = \"" + subject + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tpriority = \"" + priority + "\"" + Constants.LINE_SEPARATOR );
  }
}
