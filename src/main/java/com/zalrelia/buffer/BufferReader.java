/*
 * Marks a BufferHandler used on the reading side; it adds no members.
 */
package com.zalrelia.buffer;

public abstract interface BufferReader extends BufferHandler {

}
