/*
 * Converts a multimedia message reception notice between a Config tree, an object stream and a
 * text dump. The registration identifier sits at the top level of the tree, and the five message
 * fields sit in a child named message. toConfig and fromConfig use the same value names, so a tree
 * built by one can be read by the other. writeExternal and readExternal both handle the six
 * strings in one order after the base class's own fields.
 */
package com.zalrelia.parlay.types.message;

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
 * The notifyMessageReception request: the registration identifier and the reference of the
 * received message (its id, the activation number it was sent to, sender, subject and time).
 */
public class NotifyMessageReceptionBase
  extends ParlayElement
{
  /**
   * The registrationIdentifier.
   */
  public String serviceCode;
  /**
   * The messageIdentifier, kept in the message child of the tree.
   */
  public String messageId;
  /**
   * The messageServiceActivationNumber.
   */
  public String address;
  public String senderAddress;
  public String subject;
  public String dateTime;

  public NotifyMessageReceptionBase( String namespace, String tag ) {
    super( namespace, tag );
  }

  /**
   * The base class clears its own state first, then every field here is set to null.
   */
  public void finalize() {
    super.finalize();
    serviceCode = null;
    messageId = null;
    address = null;
    senderAddress = null;
    subject = null;
    dateTime = null;
  }

  /**
   * Null or empty values are left out, so after a round trip through fromConfig they come back as
   * null, not as empty strings.
   */
  public Config toConfig() {
    Config node = super.toConfig();
    if ( serviceCode != null && serviceCode.length() > 0 ) node.addValue( "registrationIdentifier", serviceCode );
    // The message child is added even when all five of its values are missing, so a tree from
    // toConfig always has the child that fromConfig requires.
    Config message = new Config( "message" );
    if ( messageId != null && messageId.length() > 0 ) message.addValue( "messageIdentifier", messageId );
    if ( address != null && address.length() > 0 ) message.addValue( "messageServiceActivationNumber", address );
    if ( senderAddress != null && senderAddress.length() > 0 ) message.addValue( "senderAddress", senderAddress );
    if ( subject != null && subject.length() > 0 ) message.addValue( "subject", subject );
    if ( dateTime != null && dateTime.length() > 0 ) message.addValue( "dateTime", dateTime );
    node.addChild( message );
    return node;
  }

  /**
   * Fails without the message element.
   */
  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    // The identifier is optional and is stored before the message check, so a false return still
    // leaves it set.
    serviceCode = node.getValue( "\\registrationIdentifier", null );
    Config message;
    if ( (message = node.getChild( "message" )) == null ) return false;
    // Each value missing from the child becomes null; only the absence of the child itself fails.
    messageId = message.getValue( "\\messageIdentifier", null );
    address = message.getValue( "\\messageServiceActivationNumber", null );
    senderAddress = message.getValue( "\\senderAddress", null );
    subject = message.getValue( "\\subject", null );
    dateTime = message.getValue( "\\dateTime", null );
    return true;
  }

  /**
   * The order of these six writes is the stream layout; readExternal reads the same strings in the
   * same order, and a change to one must be made in the other.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, serviceCode );
    ObjectSerializer.write( oo, messageId );
    ObjectSerializer.write( oo, address );
    ObjectSerializer.write( oo, senderAddress );
    ObjectSerializer.write( oo, subject );
    ObjectSerializer.write( oo, dateTime );
  }

  /**
   * Each object read is cast to String, so a stream holding another type at any of these places
   * throws ClassCastException.
   */
  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    serviceCode = (String )Deserializer.read( oi );
    messageId = (String )Deserializer.read( oi );
    address = (String )Deserializer.read( oi );
    senderAddress = (String )Deserializer.read( oi );
    subject = (String )Deserializer.read( oi );
    dateTime = (String )Deserializer.read( oi );
  }

  /**
   * String concatenation prints a null field as the word null inside the quotes.
   */
  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tregistrationIdentifier = \"" + serviceCode + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tmessageIdentifier = \"" + messageId + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tmessageServiceActivationNumber = \"" + address + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tsenderAddress = \"" + senderAddress + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tsubject = \"" + subject + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\tdateTime = \"" + dateTime + "\"" + Constants.LINE_SEPARATOR );
  }
}
