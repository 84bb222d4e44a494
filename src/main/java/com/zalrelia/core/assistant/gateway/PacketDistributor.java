/*
 * Moves packets between the gateway's receiver, its transmitter and its packet sessions, one
 * response and one request at a time. preprocess() fills the empty response slot from the receiver
 * and the empty request slot from the transmitter. process() then routes the response to the
 * session named by its address, and the request to a session chosen by user name or by load. The
 * inherited cleared flag decides each slot's fate: a distribute method sets it false to keep the
 * packet for the next pass; otherwise the slot is emptied and its counter raised. Requests that
 * fail to place are handed back through gateway.retryRequest.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.session.PacketSession;

import java.io.File;
import java.io.PrintWriter;

public final class PacketDistributor extends PacketDistributorBase
{
   /**
    * When true, a request with no matching session is handed back at once instead of waiting on
    * its address.
    */
   private boolean delayed;

   public PacketDistributor(String name)
   {
      super("assistant.distributor.packet", name);
   }

   protected final boolean prepare(Config config, File workDir)
   {
      delayed = config.getBoolean("\\.delay", false);
      return super.prepare(config, workDir);
   }

   private boolean distributeRequest(Packet packet, Address address)
   {
      try
      {
         PacketSession session;
         String userName = address.getUser();
         // A non-empty user name pins the request to that user's session, looked up with id -1.
         // Otherwise the least loaded eligible session is picked.
         if (userName != null && userName.length() > 0)
            session = findSession(-1, userName, null);
         else
            session = selectSession(packet);
         if (session == null)
         {
            // In delayed mode the false result makes process() pass the packet to retryRequest and
            // clear the slot.
            if (!delayed)
            {
               // The wait is capped at 60000 ms. A transmitter timeout of 90000 waits 60000, while
               // 5000 waits 5000. A true result is logged as expired and returns false. Otherwise
               // the packet is kept.
               // No timeout (0) waits the whole 60000 ms for a session.
               long timeout = transmitter.getExpiration();
               if (address.awaitTimeout(timeout > 0L ? Math.min(timeout, 60000L) : 60000L))
                  Logger.log("PGPacketDistributor(" + getName() + ").distributeRequest : " + "request packet(0x"
                        + Hex.toHex(address.getId()) + ") expired !", 36028797555834880L);
               else
               {
                  cleared = false;
                  return true;
               }
            }
            return false;
         }
         // A session with no pending receives cannot take the packet yet, so the packet stays in
         // the slot. A failed submit falls through to return false.
         if (session.hasPendingReceives())
         {
            if (session.submit(packet))
               return true;
            else
               Logger.log("PGPacketDistributor(" + getName() + ").distributeRequest : " + "fail to write packet("
                     + packet.sequence + ",0x" + Hex.toHex(packet.commandId) + ") !", 36028797555834880L);
         }
         else
         {
            cleared = false;
            return true;
         }
      }
      catch (Exception ex)
      {
         Logger.log(ex, 36028797555834880L);
         Logger.log("PGPacketDistributor(" + getName() + ").distributeRequest : " + ex.getMessage(), 36028797555834880L);
         Logger.log("PGPacketDistributor(" + getName() + ").distributeRequest : " + "unexpected exit !",
               36028797555834880L);
      }
      return false;
   }

   private boolean distributeResponse(Packet packet, Address address)
   {
      try
      {
         PacketSession session;
         // Responses go only to the session id carried in the address; there is no fallback
         // selection.
         int sessionId = address.getSessionId();
         session = findSession(sessionId, null, null);
         // process() ignores this result, so a response whose session is gone is still cleared and
         // counted.
         if (session == null)
         {
            Logger.log("PGPacketDistributor(" + getName() + ").distributeResponse : " + "fail to get session(0x"
                  + Hex.toHex(sessionId) + ") for response packet !", 36028797555834880L);
            return false;
         }
         if (session.hasPendingReceives())
         {
            if (session.submit(packet))
               return true;
            else
               Logger.log("PGPacketDistributor(" + getName() + ").distributeResponse : "
                     + "fail to write packet(" + packet.sequence + ",0x" + Hex.toHex(packet.commandId)
                     + ") !", 36028797555834880L);
         }
         else
         {
            cleared = false;
            return true;
         }
      }
      catch (Exception ex)
      {
         Logger.log(ex, 36028797555834880L);
         Logger.log("PGPacketDistributor(" + getName() + ").distributeResponse : " + ex.getMessage(), 36028797555834880L);
         Logger.log("PGPacketDistributor(" + getName() + ").distributeResponse : " + "unexpected exit !",
               36028797555834880L);
      }
      return false;
   }

   protected final boolean preprocess()
   {
      // Each slot is refilled only once it is empty, so a kept packet blocks new ones on its side.
      if (responsePacket == null && receiverReady())
         responsePacket = takeReceiverPacket();
      if (requestPacket == null && transmitterReady())
         requestPacket = takeTransmitterPacket();
      // Idle time is 0 when both slots are empty and -1 while any packet is held.
      setIdleTime((requestPacket == null && responsePacket == null) ? 0 : -1);
      return super.preprocess();
   }

   protected final boolean process()
   {
      if (responsePacket != null)
      {
         // Reset for each packet so that a keep decision on the response does not carry over to
         // the request.
         cleared = true;
         Address address = responsePacket.getAddress();
         // Returning here skips the request side for this pass and leaves the response in its
         // slot.
         if (address == null)
         {
            Logger.log("PGPacketDistributor(" + getName() + ").process : "
                  + "fail to get address of response packet !", 36028797555834880L);
            return false;
         }
         distributeResponse(responsePacket, address);
         if (cleared)
         {
            responsePacket = null;
            responseCount++;
         }
      }
      if (requestPacket != null)
      {
         cleared = true;
         Address address = requestPacket.getAddress();
         if (address == null)
         {
            Logger.log("PGPacketDistributor(" + getName() + ").process : " + "fail to get address of request packet !",
                  36028797555834880L);
            return false;
         }
         // A false result covers four cases: no session in delayed mode, an expired wait, a failed
         // submit and an exception. In each case the gateway gets the packet back and the slot is
         // still cleared.
         if (!distributeRequest(requestPacket, address))
            gateway.retryRequest(requestPacket);
         if (cleared)
         {
            requestPacket = null;
            requestCount++;
         }
      }
      return super.process();
   }

   // /////////////////////////////////////////////////////////////////////////
   // abstractAssistant Method
   // /////////////////////////////////////////////////////////////////////////

   public final void print(PrintWriter writer)
   {
      printRow("packet.distributor", writer);
   }
}
