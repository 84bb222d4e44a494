/*
 * Takes packets from sessions and routes each one either to the receiver as a request or to the
 * transmitter as a response. preprocess fills a slot only when both are empty, process offers each
 * held packet and queues it when the offer is accepted, and postprocess empties both slots only if
 * cleared is still true. A refused offer sets cleared to false, so the packets are offered again
 * next cycle. On shutdown, held packets are queued without an offer.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.session.PacketSession;
import com.zalrelia.packet.Packet;

import java.io.PrintWriter;

public final class PacketCollectorAssistant extends PacketDistributorBase
{
  private PacketSession collector;

  public PacketCollectorAssistant(String id)
  {
    super("assistant.collector.packet", id);
  }

  public final void finalize()
  {
    super.finalize();

    this.collector = null;
  }

  protected final boolean preprocess()
  {
    // A packet refused earlier is offered again before any new packet is taken.
    if ((this.requestPacket == null) && (this.responsePacket == null))
    {
      this.collector = nextSession();

      // Only a session with pending sends is read; a null last packet leaves both slots empty.
      if ((this.collector != null) && (this.collector.hasPendingSends()))
      {
        Packet packet = this.collector.getLastPacket();
        if (packet != null)
        {
          if (this.collector.isSendable(packet))
          {
            this.requestPacket = packet;
          }
          else if (this.collector.isReceivable(packet))
          {
            // A receivable packet goes to the response slot only when isAcceptable is false;
            // otherwise neither slot is filled and the packet is not handled here.
            if (!this.collector.isAcceptable(packet))
            {
              this.responsePacket = packet;
            }
          }
          else
          {
            // A packet that is neither sendable nor receivable is logged and left out of both
            // slots.
            Logger.log("PGPacketCollector(" + getName() + ")" + ".preprocess : " + "unknown packet(0x" + Hex.toHex(packet.commandId) + ") was discarded !", 18014399046352896L);
          }

        }

      }

    }

    // Idle time is 0 when nothing is held and -1 while a packet is waiting.
    setIdleTime((this.requestPacket == null) && (this.responsePacket == null) ? 0 : -1);

    return super.preprocess();
  }

  protected final boolean process()
  {
    try
    {
      if (this.responsePacket != null)
      {
        // The response is counted and queued only after the transmitter accepts the offer.
        if (offerToTransmitter(this.responsePacket))
        {
          this.responseCount += 1;
          queueToTransmitter(this.responsePacket);
        }
        else
        {
          this.cleared = false;
        }
      }

      if (this.requestPacket != null)
      {
        if (offerToReceiver(this.requestPacket))
        {
          this.requestCount += 1;
          queueToReceiver(this.requestPacket);
        }
        else
        {
          this.cleared = false;
        }
      }

      return super.process();
    }
    catch (Exception err)
    {
      Logger.logException(err, 36028797555834880L);

      Logger.log("PGPacketCollector(" + getName() + ").process : " + err.getMessage(), 36028797555834880L);

      Logger.log("PGPacketCollector(" + getName() + ").process : " + "unexpected exit !", 36028797555834880L);
    }return false;
  }

  protected final boolean postprocess()
  {
    if (this.cleared)
    {
      this.requestPacket = null;
      this.responsePacket = null;
    }
    return super.postprocess();
  }

  public final void shutdown()
  {
    super.shutdown();

    // Packets still held at shutdown are queued directly and counted, skipping the offer step.
    if (!this.cleared)
    {
      if (this.responsePacket != null)
      {
        this.responseCount += 1;
        queueToTransmitter(this.responsePacket);
      }

      if (this.requestPacket != null)
      {
        this.requestCount += 1;
        queueToReceiver(this.requestPacket);
      }
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("packet.collector", out);
  }
}
