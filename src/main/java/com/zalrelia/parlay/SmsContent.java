/*
 * Holds a message id, a text and a list of variable strings, and converts them to and from Config,
 * an object stream and a text dump after the ParlayElement part. Variables appear in Config as
 * repeated "variables" values and in the stream as a count followed by that many strings. The
 * array is private and set only through the four-argument constructor, fromConfig or readExternal.
 */
package com.zalrelia.parlay;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.ParlayElement;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Enumeration;

public class SmsContent
  extends ParlayElement
{
  public String messageId;
  public String text;
  private String variables[];

  /**
   * Uses the superclass no-argument constructor, so no tag is given here.
   */
  public SmsContent() {
  }

  public SmsContent( String tag ) {
    super( tag );
  }

  public SmsContent( String tag, String messageId, String text, String variables[] ) {
    super( tag );
    this.messageId = messageId;
    this.text = text;
    // The caller's array itself is kept, so later changes to it are visible here.
    this.variables = variables;
  }

  public void finalize() {
    super.finalize();
    messageId = null;
    text = null;
    variables = null;
  }

  public final Config toConfig() {
    Config node = super.toConfig();

    if ( messageId != null && messageId.length() > 0 )
      node.addValue( "messageId", messageId );

    if ( text != null && text.length() > 0 )
      node.addValue( "text", text );

    // Each variable becomes its own "variables" value, in array order; a null array adds none.
    for ( int i = 0; variables != null && i < variables.length; i++ )
      node.addValue( "variables", variables[i] );

    return node;
  }

  public final boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) )
      return false;

    messageId = node.getValue( "\\messageId", null );
    text = node.getValue( "\\text", null );

    // The count sizes the array first, and the loop stops at whichever ends first, the count or
    // the enumeration. With two "variables" children, n is 2 and slots 0 and 1 are filled. When n
    // is 0, the array keeps its previous value.
    int n = node.countChildren( "variables" );
    if ( n > 0 ) {
      variables = new String[n];

      Enumeration e = node.getChildren( "variables" );
      for ( int i = 0; e.hasMoreElements() && i < n; i++ ) {
        Config child = (Config)e.nextElement();
        variables[i] = child.getText();
      }
    }

    return true;
  }

  public void writeExternal( ObjectOutput oo )
    throws IOException
  {
    super.writeExternal( oo );
    ObjectSerializer.write( oo, messageId );
    ObjectSerializer.write( oo, text );

    // A null array writes a count of 0, so the reader can always read an int here; for a
    // two-element array the stream gets 2, then the two strings.
    int n = variables != null ? variables.length : 0;
    oo.writeInt( n );

    for ( int i = 0; i < n; i++ )
      ObjectSerializer.write( oo, variables[i] );
  }

  public void readExternal( ObjectInput oi )
    throws IOException
  {
    super.readExternal( oi );
    messageId = (String)Deserializer.read( oi );
    text = (String)Deserializer.read( oi );

    // A count of 0 creates no array, so variables keeps its current value, which is null on a
    // fresh object.
    int n = oi.readInt();
    if ( n > 0 ) {
      variables = new String[n];
      for ( int i = 0; i < n; i++ )
        variables[i] = (String)Deserializer.read( oi );
    }
  }

  public final void dump( PrintWriter pw ) {
    super.dump( pw );

    StringBuffer sb = new StringBuffer();
    sb.append( "\tmessageID = \"" ).append( messageId ).append( "\"" ).append( Constants.LINE_SEPARATOR );
    sb.append( "\ttext = \"" ).append( text ).append( "\"" ).append( Constants.LINE_SEPARATOR );

    // Each variable is printed with its index, for example variable[0] and variable[1] for a
    // two-element array.
    for ( int i = 0; variables != null && i < variables.length; i++ )
      sb.append( "\tvariable[" ).append( i ).append( "] = \"" ).append( variables[i] ).append( "\"" ).append( Constants.LINE_SEPARATOR );

    pw.print( sb.toString() );
  }
}
