package com.zalrelia.protocol.parlay;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.Charging;
import com.zalrelia.parlay.ParlayElement;
import com.zalrelia.parlay.ReceiptRequest;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Common part of the Parlay X send requests (sendSms, sendSmsLogo, sendSmsRingtone,
 * sendMessage): the addresses, the sender (the service code the message goes out under), the
 * charging and the receipt request. The receipt request is written and read by the concrete
 * classes of each dialect.
 */
public class SendSmsRequest
  extends ParlayElement
{
  public String addresses[];
  /**
   * The sender: senderName of the SMS requests, senderAddress of sendMessage.
   */
  public String serviceCode;
  public Charging charging; // may be null
  public ReceiptRequest receiptRequest; // may be null

  /**
   * element name of the sender
   */
  private final String senderTag;

  public SendSmsRequest( String namespace, String tag, String senderTag ) {
    super( namespace, tag );
    this.senderTag = senderTag;
  }

  public void finalize() {
    super.finalize();
    addresses = null;
    serviceCode = null;
    charging = null;
    receiptRequest = null;
  }

  /**
   * The addresses, then the sender and the charging when set; subclasses append their payload.
   */
  public Config toConfig() {
    Config node = super.toConfig();

    for ( int i = 0; addresses != null && i < addresses.length; i++ )
      node.addValue( "addresses", addresses[i] );
    if ( serviceCode != null && serviceCode.length() > 0 )
      node.addValue( senderTag, serviceCode );
    if ( charging != null )
      node.addElement( charging );

    return node;
  }

  /**
   * Fails without any address.
   */
  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;

    int n = node.countChildren( "addresses" );
    if ( n <= 0 ) return false;
    addresses = new String[n];
    Enumeration e = node.getChildren( "addresses" );
    for ( int i = 0; e.hasMoreElements() && i < n; i++ )
      addresses[i] = ((Config)e.nextElement()).getText();

    serviceCode = node.getValue( "\\" + senderTag, null );

    Config child;
    if ( (child = node.getChild( "charging" )) != null ) {
      charging = new Charging();
      if ( !charging.fromConfig( child ) ) return false;
    }

    return true;
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, addresses );
    ObjectSerializer.write( oo, serviceCode );
    ObjectSerializer.write( oo, charging );
    ObjectSerializer.write( oo, receiptRequest );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    addresses = (String[] )Deserializer.read( oi );
    serviceCode = (String )Deserializer.read( oi );
    charging = (Charging )Deserializer.read( oi );
    receiptRequest = (ReceiptRequest )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );

    StringBuffer sb = new StringBuffer();
    for ( int i = 0; addresses != null && i < addresses.length; i++ )
      sb.append( "\taddresses[" ).append( i ).append( "] = \"" ).append( addresses[i] ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\t" ).append( senderTag ).append( " = \"" ).append( serviceCode ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    pw.print( sb.toString() );

    if ( charging != null ) charging.dump( pw );
    if ( receiptRequest != null ) receiptRequest.dump( pw );
  }
}
