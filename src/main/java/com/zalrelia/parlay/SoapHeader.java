package com.zalrelia.parlay;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of every SOAP header of the Parlay dialects. It holds the union of their fields; each
 * header writes and reads the ones its dialect carries, under its own element names.
 */
public class SoapHeader
  extends ParlayElement
{
  public String spId;
  public String spPassword;
  public String timeStamp;
  public String productId;
  public String oa;
  public String fa;
  public String linkId;
  public String san;
  public String spRevId;
  public String spNumber;
  public String sessionId;
  public String sessionEnd;
  public boolean groupMessaging;
  public boolean multicastMessaging;
  public String transactionId;
  public String transEnd;
  /**
   * The id the gateway pairs a response header with its request by; it is not written.
   */
  public String headerId;

  public SoapHeader( String prefix, String name ) {
    super( prefix, name );
  }

  public SoapHeader( String name ) {
    super( name );
  }

  public void finalize() {
    super.finalize();
    spId = null;
    spPassword = null;
    timeStamp = null;
    productId = null;
    oa = null;
    fa = null;
    linkId = null;
    san = null;
    spRevId = null;
    spNumber = null;
    sessionId = null;
    sessionEnd = null;
    transactionId = null;
    transEnd = null;
    headerId = null;
  }

  /**
   * The strings in field order, then the two flags; readExternal reads them in the same order.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, spId );
    ObjectSerializer.write( oo, spPassword );
    ObjectSerializer.write( oo, timeStamp );
    ObjectSerializer.write( oo, productId );
    ObjectSerializer.write( oo, oa );
    ObjectSerializer.write( oo, fa );
    ObjectSerializer.write( oo, linkId );
    ObjectSerializer.write( oo, san );
    ObjectSerializer.write( oo, spRevId );
    ObjectSerializer.write( oo, spNumber );
    ObjectSerializer.write( oo, sessionId );
    ObjectSerializer.write( oo, sessionEnd );
    ObjectSerializer.write( oo, transactionId );
    ObjectSerializer.write( oo, transEnd );
    ObjectSerializer.write( oo, headerId );
    oo.writeBoolean( groupMessaging );
    oo.writeBoolean( multicastMessaging );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    spId = (String )Deserializer.read( oi );
    spPassword = (String )Deserializer.read( oi );
    timeStamp = (String )Deserializer.read( oi );
    productId = (String )Deserializer.read( oi );
    oa = (String )Deserializer.read( oi );
    fa = (String )Deserializer.read( oi );
    linkId = (String )Deserializer.read( oi );
    san = (String )Deserializer.read( oi );
    spRevId = (String )Deserializer.read( oi );
    spNumber = (String )Deserializer.read( oi );
    sessionId = (String )Deserializer.read( oi );
    sessionEnd = (String )Deserializer.read( oi );
    transactionId = (String )Deserializer.read( oi );
    transEnd = (String )Deserializer.read( oi );
    headerId = (String )Deserializer.read( oi );
    groupMessaging = oi.readBoolean();
    multicastMessaging = oi.readBoolean();
  }
}
