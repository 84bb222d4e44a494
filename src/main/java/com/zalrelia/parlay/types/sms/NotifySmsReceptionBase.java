/*
 * Holds an SMS reception notice as a registration identifier plus one SmsMessage. It converts the
 * notice to and from a Config tree, an object stream and a text dump. The message's own fields are
 * handled by SmsMessage, whose element tag is message, the child name that fromConfig looks for.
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
 * The notifySmsReception request: the registration identifier (the service code the SP
 * registered) and the received message.
 */
public class NotifySmsReceptionBase
  extends ParlayElement
{
  /**
   * The registrationIdentifier.
   */
  public String serviceCode;
  public SmsMessage info; // may be null

  public NotifySmsReceptionBase() {
    super( "notifySmsReception" );
  }

  public NotifySmsReceptionBase( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
    super.finalize();
    serviceCode = null;
    info = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    if ( serviceCode != null && serviceCode.length() > 0 ) node.addValue( "registrationIdentifier", serviceCode );
    // A null info adds no child, and fromConfig rejects a tree without one.
    if ( info != null ) node.addElement( info );
    return node;
  }

  /**
   * Fails without the message element.
   */
  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    serviceCode = node.getValue( "\\registrationIdentifier", null );
    Config child;
    // When the child is missing, this returns false with the registration identifier already
    // stored.
    if ( (child = node.getChild( "message" )) == null ) return false;
    // A fresh SmsMessage replaces any earlier one, and the result of its own fromConfig becomes
    // the result here.
    info = new SmsMessage();
    return info.fromConfig( child );
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, serviceCode );
    // info goes as one object after the identifier; readExternal casts it back to SmsMessage at
    // the same place.
    ObjectSerializer.write( oo, info );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    serviceCode = (String )Deserializer.read( oi );
    info = (SmsMessage )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tregistrationIdentifier = \"" + serviceCode + "\"" + Constants.LINE_SEPARATOR );
    // The message lines are printed only when a message is held.
    if ( info != null ) info.dump( pw );
  }
}
