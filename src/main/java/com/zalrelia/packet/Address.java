package com.zalrelia.packet;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Routing address carried by a packet inside the center: the transmit id the gateway stored the
 * message under (negative for enquire packets), the link sequence, the session that sent or
 * received it, the user it is routed to, the gateway or session name, and the source and
 * destination the gateway gave the packet. A response gets its request's address back, so the
 * gateway finds the transmitted message by id and the distributor finds the session by session id.
 */
public class Address implements Externalizable {

  // transmit id (transmitted-cache key); -1 marks an enquire packet
  private long id;

  // sequence of the packet on its link
  private long sequence;

  private int sessionId;

  private String sender;

  // user of the session the packet is routed to
  private String user;

  private String name;

  private String source,destination;

  private int flags;

  private long timestamp;

  // start of the wait for a session, 0 while not waiting
  private long waitStart;

  public Address() {
  }

  public final long getId() {
    return id;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final long getSequence() {
    return sequence;
  }

  public final void setSequence(long sequence) {
    this.sequence = sequence;
  }

  public final int getSessionId() {
    return sessionId;
  }

  public final void setSessionId(long sessionId) {
    this.sessionId = (int)sessionId;
  }

  public final String getSender() {
    return sender;
  }

  public final void setSender(String sender) {
    this.sender = sender;
  }

  public final String getUser() {
    return user;
  }

  /**
   * Routes the packet to the session of this user.
   */
  public final void setRoute(String user) {
    this.user = user;
  }

  public final void setReceiver(String user) {
    setRoute(user);
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setSessionType(String name) { setName(name); }

  public final String getSource() {
    return source;
  }

  public final void setSource(String source) {
    this.source = source;
  }

  public final void setOrigin(String source) { setSource(source); }

  public final void setSrcAddr(String source) { setSource(source); }

  public final void setSourceHost(String source) { setSource(source); }

  public final void setNode(String source) { setSource(source); }

  public final String getDestination() {
    return destination;
  }

  public final void setDestination(String destination) {
    this.destination = destination;
  }

  public final void setDestAddr(String destination) { setDestination(destination); }

  public final void setDestinationHost(String destination) { setDestination(destination); }

  public final void setService(String destination) { setDestination(destination); }

  /**
   * Sets the source, or the destination once the source is set.
   */
  public final void add(String value) {
    if (source == null) {
      source = value;
    }
    else {
      destination = value;
    }
  }

  public final void parse(String value) { add(value); }

  public final int getFlags() {
    return flags;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  public final void setStatus(int flags) { setFlags(flags); }

  public final long getTimestamp() {
    return timestamp;
  }

  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Starts the wait on the first call; true once the packet has waited timeout ms or more.
   */
  public final boolean awaitTimeout(long timeout) {
    long now = System.currentTimeMillis();
    if (waitStart == 0L) {
      waitStart = now;
    }
    return now - waitStart >= timeout;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeLong(id);
    out.writeLong(sequence);
    out.writeInt(sessionId);
    ObjectSerializer.write(out,sender);
    ObjectSerializer.write(out,user);
    ObjectSerializer.write(out,name);
    ObjectSerializer.write(out,source);
    ObjectSerializer.write(out,destination);
    out.writeInt(flags);
    out.writeLong(timestamp);
  }

  public void readExternal(ObjectInput in) throws IOException {
    id = in.readLong();
    sequence = in.readLong();
    sessionId = in.readInt();
    sender = (String)Deserializer.read(in);
    user = (String)Deserializer.read(in);
    name = (String)Deserializer.read(in);
    source = (String)Deserializer.read(in);
    destination = (String)Deserializer.read(in);
    flags = in.readInt();
    timestamp = in.readLong();
  }

}
