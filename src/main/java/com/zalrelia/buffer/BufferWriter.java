/*
 * Marks a BufferHandler used as a packet listener; it adds no members.
 */
package com.zalrelia.buffer;

public abstract interface BufferWriter extends BufferHandler {

}
