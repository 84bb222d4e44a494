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
 * The response of a send request: its result is the transaction (request) id the operator gave
 * the message. The receipt id is the correlator of the request's receipt request; it is kept with
 * the response and not written.
 */
public class SendSmsResponseBase
  extends ParlayElement
{
  public String transactionId;
  public String receiptId;

  public SendSmsResponseBase() {
    super( "sendSmsResponse" );
  }

  public SendSmsResponseBase( String tag ) {
    super( tag );
  }

  public SendSmsResponseBase( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
    super.finalize();
    transactionId = null;
    receiptId = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    if ( transactionId != null && transactionId.length() > 0 ) node.addValue( "result", transactionId );
    return node;
  }

  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    transactionId = node.getValue( "\\result", null );
    return true;
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, transactionId );
    ObjectSerializer.write( oo, receiptId );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    transactionId = (String )Deserializer.read( oi );
    receiptId = (String )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tresult = \"" + transactionId + "\"" + Constants.LINE_SEPARATOR );
    pw.print( "\treceiptId = \"" + receiptId + "\"" + Constants.LINE_SEPARATOR );
  }
}
