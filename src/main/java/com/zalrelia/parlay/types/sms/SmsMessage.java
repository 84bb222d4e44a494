/*
 * Holds the message element of an SMS reception notice. It maps four strings to and from a Config
 * node tagged message, an object stream and a text dump. NotifySmsReceptionBase creates it with
 * the no-argument constructor and fills it from the message child of its own tree. The class and
 * all its methods are final, so the stream layout set by the write order here cannot be changed by
 * a subclass.
 */
package com.zalrelia.parlay.types.sms;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.ParlayElement;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * The message element of notifySmsReception: the text, the sender (a tel URI), the service
 * activation number the user sent to (a tel URI) and the time.
 */
public final class SmsMessage
  extends ParlayElement
{
  public String message;
  public String senderAddress;
  /**
   * The smsServiceActivationNumber.
   */
  public String address;
  /**
   * Stored under dateTime in the tree, as given, with no parsing.
   */
  public String dateTime;

  public SmsMessage() {
    super( "message" );
  }

  /**
   * The base state is cleared first, then all four strings are set to null.
   */
  public final void finalize() {
    super.finalize();
    message = null;
    senderAddress = null;
    address = null;
    dateTime = null;
  }

  /**
   * Empty values are left out, so they read back as null.
   */
  public final Config toConfig() {
    Config node = super.toConfig();
    if ( message != null && message.length() > 0 ) node.addValue( "message", message );
    if ( senderAddress != null && senderAddress.length() > 0 ) node.addValue( "senderAddress", senderAddress );
    // address goes under smsServiceActivationNumber, the name that fromConfig reads it back from.
    if ( address != null && address.length() > 0 ) node.addValue( "smsServiceActivationNumber", address );
    if ( dateTime != null && dateTime.length() > 0 ) node.addValue( "dateTime", dateTime );
    return node;
  }

  /**
   * Missing values never cause failure: each absent one becomes null, and only the base check can
   * return false.
   */
  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    message = node.getValue( "\\message", null );
    senderAddress = node.getValue( "\\senderAddress", null );
    address = node.getValue( "\\smsServiceActivationNumber", null );
    dateTime = node.getValue( "\\dateTime", null );
    return true;
  }

  /**
   * Written in the order message, senderAddress, address, dateTime; readExternal reads the same
   * order after the base fields.
   */
  public final void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, message );
    ObjectSerializer.write( oo, senderAddress );
    ObjectSerializer.write( oo, address );
    ObjectSerializer.write( oo, dateTime );
  }

  public final void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    message = (String )Deserializer.read( oi );
    senderAddress = (String )Deserializer.read( oi );
    address = (String )Deserializer.read( oi );
    dateTime = (String )Deserializer.read( oi );
  }

  /**
   * Null values print as the word null inside the quotes.
   */
  public final void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tmessage = \"" + message + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tsenderAddress = \"" + senderAddress + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tsmsServiceActivationNumber = \"" + address + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tdateTime = \"" + dateTime + "\"" + Constants.LINE_SEPARATOR );
  }
}
