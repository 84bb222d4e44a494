package com.zalrelia.parlay;

import com.zalrelia.model.Message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the Parlay X elements (bodies, headers and their nested types): an XML element with a
 * tag and an optional namespace prefix, kept across the queues as Externalizable. The tag is fixed
 * by each class's constructor, so only the subclasses' fields are written.
 */
public class ParlayElement
  extends Message
  implements Externalizable
{
  /**
   * An element without a tag of its own.
   */
  public ParlayElement() {
    super( null );
  }

  public ParlayElement( String tag ) {
    super( tag );
  }

  public ParlayElement( String namespace, String tag ) {
    super( namespace, tag );
  }

  public void finalize() {
  }

  public void writeExternal( ObjectOutput oo ) throws IOException {
  }

  public void readExternal( ObjectInput oi ) throws IOException {
  }
}
