/*
 * Each override first runs the ParlayElement version and then handles status and serviceId. This
 * way the two fields follow the parent's fields through Config, external serialization and dump
 * output. status is named "result" both in Config and in dumps.
 */
package com.zalrelia.xml.parlay.service;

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
 * The response of a service or subscription request: its result code (0 = success) and the
 * service (product) it was about.
 */
public class ServiceResponseBody
  extends ParlayElement
{
  public int status;
  public String serviceId;

  public ServiceResponseBody( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
    super.finalize();
    // Only serviceId is cleared here; status keeps its value.
    serviceId = null;
  }

  public Config toConfig() {
    Config node = super.toConfig();
    node.addInt( "result", status );
    // A null or empty serviceId is left out of the node, so fromConfig reads it back as null.
    if ( serviceId != null && serviceId.length() > 0 ) node.addValue( "serviceId", serviceId );
    return node;
  }

  /**
   * Fails without a numeric result.
   */
  public boolean fromConfig( Config node ) {
    if ( !super.fromConfig( node ) ) return false;
    // The text is trimmed before parsing, so " 0 " gives 0, while "ok" makes fromConfig return
    // false; by then the parent's fields are already read.
    String result = node.getValue( "\\result", null );
    if ( result == null ) return false;
    try {
      status = Integer.parseInt( result.trim() );
    }
    catch ( NumberFormatException e ) {
      return false;
    }
    serviceId = node.getValue( "\\serviceId", null );
    return true;
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
    super.writeExternal( oo );
    // Fields are written as an int and then the string, the same order readExternal reads them in.
    oo.writeInt( status );
    ObjectSerializer.write( oo, serviceId );
  }

  public void readExternal( ObjectInput oi ) throws IOException {
    super.readExternal( oi );
    status = oi.readInt();
    serviceId = (String )Deserializer.read( oi );
  }

  public void dump( PrintWriter pw ) {
    super.dump( pw );
    pw.print( "\tresult = " + status + Constants.LINE_SEPARATOR );
    pw.print( "\tserviceId = \"" + serviceId + "\"" + Constants.LINE_SEPARATOR );
  }
}
