/*
 * Holds the shared state and session lookups for packet distributors built on a gateway assistant.
 * Subclasses keep one request packet and one response packet in slots, use cleared to decide
 * whether a slot is emptied after a pass, and count each cleared packet. The counts survive
 * restarts through loadProperties and applyProperties. Session lookups wrap the gateway's session
 * list and keep only PacketSession instances, and the receiver and transmitter helpers are thin
 * delegates to the cached endpoints.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Hex;
import com.zalrelia.packet.Packet;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.PacketSession;

import java.io.PrintWriter;
import java.util.Properties;

public abstract class PacketDistributorBase extends GatewayAssistant
{
   /**
    * Index of the session that nextSession() last looked at.
    */
   private int cursor;
   /**
    * Set true at the start of each pass; a subclass sets it false to keep the current packet.
    */
   protected boolean cleared;
   protected Packet requestPacket;
   protected int requestCount;
   protected Packet responsePacket;
   protected int responseCount;

   public PacketDistributorBase(String typeId, String name)
   {
      super(typeId, name);
   }

   public void finalize()
   {
      super.finalize();
      requestPacket = null;
      responsePacket = null;
   }

   /**
    * Any non-packet session found by the gateway is reported as null, the same as no match.
    */
   final PacketSession findSession(int sessionId, String userName, String groupName)
   {
      AuthenticatedSession session = gateway.findSession(sessionId, userName, groupName);
      if (session instanceof PacketSession)
         return (PacketSession) session;
      return null;
   }

   // picks the alive, unconnected session accepting the packet with the fewest received packets
   final PacketSession selectSession(Packet packet)
   {
      PacketSession selected = null;
      for (int i = 0, min = Integer.MAX_VALUE; i < gateway.getSessionCount(); i++)
      {
         AuthenticatedSession session = gateway.getSession(i);
         if (session instanceof PacketSession && session.isRunning() && !session.isConnected()
               && ((PacketSession) session).isExportable(packet))
         {
            int count = ((PacketSession) session).getReceivedCount();
            // The >= test makes ties go to the later session in gateway order. A session with
            // Integer.MAX_VALUE received packets can still be chosen.
            if (min >= count)
            {
               min = count;
               selected = (PacketSession) session;
            }
         }
      }
      return selected;
   }

   // round-robin over the gateway's sessions
   final PacketSession nextSession()
   {
      PacketSession session = null;
      cursor++;
      // Wraps to 0 past the end: with 3 sessions and cursor 2, the next call looks at index 0.
      // With no sessions the cursor is 0, the next test fails and null is returned. A session at
      // the cursor that is not running yields null rather than advancing further.
      if (cursor >= gateway.getSessionCount())
         cursor = 0;
      if (cursor < gateway.getSessionCount())
      {
         AuthenticatedSession temp = gateway.getSession(cursor);
         if (temp instanceof PacketSession && temp.isRunning())
            session = (PacketSession) temp;
      }
      return session;
   }

   // /////////////////////////////////////////////////////////////////////////
   // Receiver Control Method
   // /////////////////////////////////////////////////////////////////////////

   final boolean offerToReceiver(Packet packet)
   {
      return receiver.canSubmitRequest(packet);
   }

   final Packet takeReceiverPacket()
   {
      return receiver.takeResponse();
   }

   final void queueToReceiver(Packet packet)
   {
      receiver.submitRequest(packet);
   }

   final boolean receiverReady()
   {
      return receiver.hasResponse();
   }

   // /////////////////////////////////////////////////////////////////////////
   // Transmitter Control Method
   // /////////////////////////////////////////////////////////////////////////

   final boolean offerToTransmitter(Packet packet)
   {
      return transmitter.acceptPacket(packet);
   }

   final void queueToTransmitter(Packet packet)
   {
      transmitter.transmitPacket(packet);
   }

   final boolean transmitterReady()
   {
      return transmitter.isTransmitReady();
   }

   final Packet takeTransmitterPacket()
   {
      return transmitter.readPacket();
   }

   // /////////////////////////////////////////////////////////////////////////
   // Framework Method
   // /////////////////////////////////////////////////////////////////////////

   protected boolean preprocess()
   {
      // Clears the keep flag before the gateway endpoint checks in the parent preprocess.
      this.cleared = true;
      return super.preprocess();
   }

   // /////////////////////////////////////////////////////////////////////////
   // abstractAssistant Method
   // /////////////////////////////////////////////////////////////////////////

   protected final boolean loadProperties(SessionProperties props)
   {
      // Keys are "a" plus the hex id, the same tag printRow prints, so each assistant keeps its
      // own counters. Missing keys start at 0.
      String header = "a" + Hex.toHex(getId());
      requestCount = props.getInt(header + ".requestCount", 0);
      responseCount = props.getInt(header + ".responseCount", 0);

      return super.loadProperties(props);
   }

   protected final void applyProperties(SessionProperties props)
   {
      String header = "a" + Hex.toHex(getId());
      // Writes the counters under the keys that loadProperties reads.
      props.putInt(header + ".requestCount", requestCount);
      props.putInt(header + ".responseCount", responseCount);

      super.applyProperties(props);
   }

   public final void fillProperties(Properties properties)
   {
      super.fillProperties(properties);
      properties.put("clear flag", cleared ? "Yes" : "No");
      properties.put("request packet", requestPacket != null ? "Yes" : "No");
      properties.put("request count", Integer.toString(requestCount));
      properties.put("response packet", responsePacket != null ? "Yes" : "No");
      properties.put("response count", Integer.toString(responseCount));
   }

   // prints one status row, each column padded to a fixed width
   protected final void printRow(String name, PrintWriter writer)
   {
      // Values longer than their width are printed whole, not cut. Example: cleared true gives "C
      // : true" (8 chars), padded to 10; a held request with count 12 gives "REQ Y|12", padded to
      // 20. No line end is written.
      String value = "a" + Hex.toHex(getId());
      while (value.length() < 10)
         value += " ";
      writer.print(value);
      value = name;
      while (value.length() < 20)
         value += " ";
      writer.print(value);
      value = "C : " + cleared;
      while (value.length() < 10)
         value += " ";
      writer.print(value);
      value = "REQ " + (requestPacket != null ? "Y" : "N") + "|" + requestCount;
      while (value.length() < 20)
         value += " ";
      writer.print(value);
      value = "REP " + (responsePacket != null ? "Y" : "N") + "|" + responseCount;
      while (value.length() < 19)
         value += " ";
      writer.print(value);
   }
}
