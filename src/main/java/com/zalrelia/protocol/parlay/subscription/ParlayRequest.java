/*
 * Holds the common fields of the subscription requests and maps them to ISMP element names:
 * requestId to recordSequenceId, phone to userId, enterpriseCode to spId, state to updateType,
 * timeStamp to updateTime and sourceDeviceId to srcDeviceId. toConfig and fromConfig convert to
 * and from a Config tree. writeExternal and readExternal stream the same fields in one fixed
 * order, and dump prints them under the element names. AuthenticatedRequest extends each of these
 * methods by calling it first and then handling its own fields.
 */
package com.zalrelia.protocol.parlay.subscription;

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
 * Base of the service and subscription requests (order relation update, service consume,
 * management info, withdraw, modify user number): the record (request) id, the user and its id
 * type, the SP (enterprise code), the product, the update type (state), the update time, the link
 * id, the content and the source device. Written with the ISMP element names.
 */
public class ParlayRequest
  extends ParlayElement
{
  public String requestId;
  /**
   * Kept as an int, so it is always written, and it reads back as 0 when missing or not a number.
   */
  public int userIdType;
  public String phone;
  public String enterpriseCode;
  public String productId;
  /**
   * The update type, written as the updateType element and streamed with writeInt.
   */
  public int state;
  public String timeStamp;
  public String linkId;
  public String content;
  public String sourceDeviceId;

  public ParlayRequest( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
    super.finalize();
    requestId = null;
    phone = null;
    enterpriseCode = null;
    productId = null;
    timeStamp = null;
    linkId = null;
    content = null;
    sourceDeviceId = null;
  }

  /**
   * Empty strings are left out; userIdType and updateType are always written.
   */
  public Config toConfig() {
    Config node = super.toConfig();
    // Strings that are null or empty are skipped, so both read back as null.
    if ( requestId != null && requestId.length() > 0 ) node.addValue( "recordSequenceId", requestId );
    // Both ints are written even when 0, so after a round trip an unset value and an explicit 0
    // look the same.
    node.addInt( "userIdType", userIdType );
    if ( phone != null && phone.length() > 0 ) node.addValue( "userId", phone );
    if ( enterpriseCode != null && enterpriseCode.length() > 0 ) node.addValue( "spId", enterpriseCode );
    if ( productId != null && productId.length() > 0 ) node.addValue( "productId", productId );
    node.addInt( "updateType", state );
    if ( timeStamp != null && timeStamp.length() > 0 ) node.addValue( "updateTime", timeStamp );
    if ( linkId != null && linkId.length() > 0 ) node.addValue( "linkId", linkId );
    if ( content != null && content.length() > 0 ) node.addValue( "content", content );
    if ( sourceDeviceId != null && sourceDeviceId.length() > 0 ) node.addValue( "srcDeviceId", sourceDeviceId );
    return node;
  }

  /**
   * Missing strings read back as null, missing numbers as 0.
   */
  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    requestId = node.getValue( "\\recordSequenceId", null );
    // toInt turns the text into a number, so " 2 " gives 2.
    userIdType = toInt( node.getValue( "\\userIdType", null ) );
    phone = node.getValue( "\\userId", null );
    enterpriseCode = node.getValue( "\\spId", null );
    productId = node.getValue( "\\productId", null );
    state = toInt( node.getValue( "\\updateType", null ) );
    timeStamp = node.getValue( "\\updateTime", null );
    linkId = node.getValue( "\\linkId", null );
    content = node.getValue( "\\content", null );
    sourceDeviceId = node.getValue( "\\srcDeviceId", null );
    return true;
  }

  /**
   * The number in the text, 0 for none or no number.
   */
  protected static int toInt( String text ) {
    try {
      // Trims the text before parsing, so " 3 " gives 3. Null gives 0, and so do "abc" or a value
      // past the int range, because they throw NumberFormatException.
      return ( text != null ) ? Integer.parseInt( text.trim() ) : 0;
    }
    catch ( NumberFormatException e ) {
      return 0;
    }
  }

  /**
   * The field order here is the stream format. readExternal reads the same sequence, with the two
   * ints raw through writeInt and the strings through ObjectSerializer, so a change on one side
   * must be made on the other.
   */
  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, requestId );
    oo.writeInt( userIdType );
    ObjectSerializer.write( oo, phone );
    ObjectSerializer.write( oo, enterpriseCode );
    ObjectSerializer.write( oo, productId );
    oo.writeInt( state );
    ObjectSerializer.write( oo, timeStamp );
    ObjectSerializer.write( oo, linkId );
    ObjectSerializer.write( oo, content );
    ObjectSerializer.write( oo, sourceDeviceId );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    requestId = (String )Deserializer.read( oi );
    userIdType = oi.readInt();
    phone = (String )Deserializer.read( oi );
    enterpriseCode = (String )Deserializer.read( oi );
    productId = (String )Deserializer.read( oi );
    state = oi.readInt();
    timeStamp = (String )Deserializer.read( oi );
    linkId = (String )Deserializer.read( oi );
    content = (String )Deserializer.read( oi );
    sourceDeviceId = (String )Deserializer.read( oi );
  }

  /**
   * Prints every field under its element name, with a null string shown as "null" in quotes and
   * the ints without quotes.
   */
  public void dump( PrintWriter pw ) {
    super.dump( pw );
    StringBuffer sb = new StringBuffer();
    sb.append( "\trecordSequenceId = \"" ).append( requestId ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tuserIdType = " ).append( userIdType ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tuserId = \"" ).append( phone ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tspId = \"" ).append( enterpriseCode ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tproductId = \"" ).append( productId ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tupdateType = " ).append( state ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tupdateTime = \"" ).append( timeStamp ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tlinkId = \"" ).append( linkId ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tcontent = \"" ).append( content ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\tsrcDeviceId = \"" ).append( sourceDeviceId ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    pw.print( sb.toString() );
  }
}
