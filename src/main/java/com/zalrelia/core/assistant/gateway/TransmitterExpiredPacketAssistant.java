/*
 * Takes messages from the gateway's expired output and routes them on the transmitter side. A
 * message that is not transmit-expired goes to queue 0 for sending. A transmit-expired one is
 * recorded on the transmitter and goes to queue 3 if it is a report, or queue 2 otherwise. A full
 * queue holds the message for the next cycle, and shutdown enqueues a held message to the same
 * target without checking that it is writable.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class TransmitterExpiredPacketAssistant extends MessageAssistant
{
  public TransmitterExpiredPacketAssistant(String id)
  {
    super("assistant.transmitter.packet.expired", id);
  }

  protected final boolean preprocess()
  {
    if (this.currentMessage == null)
    {
      this.currentMessage = this.gateway.takeExpiredOutput(-1L);
      if (this.currentMessage != null)
      {
        this.processCount += 1;

        // Only transmit-expired messages are recorded on the transmitter; scheduled ones are not.
        if (this.currentMessage.isTransmitExpired())
        {
          this.transmitter.recordExpired();
        }

      }

    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doNormal()
  {
    // Not expired: the packet was only waiting for its scheduled time.
    if (!this.currentMessage.isTransmitExpired())
    {
      if (this.transmitter.isQueueWritable(0))
      {
        this.transmitter.enqueueMessage(this.currentMessage, 0);

        Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("scheduled message transmitted !").toString(), 8589934592L);
      }
      else
      {
        this.clearFlag = false;
      }

    }
    else if ((this.transmitter.isQueueWritable(2)) && (this.transmitter.isQueueWritable(3)))
    {
      // Both expired queues must be writable before either one is used.
      this.transmitter.enqueueMessage(this.currentMessage, this.currentMessage.isReport() ? 3 : 2);

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append(this.currentMessage.isReport() ? "report" : "message").append(" transmit expired(").append(this.transmitter.getExpiration()).append("ms) !").toString(), 8589934592L);
    }
    else
    {
      this.clearFlag = false;
    }
  }

  public final void shutdown()
  {
    super.shutdown();

    if ((this.currentMessage != null) && (!this.clearFlag))
    {
      // The same test as doNormal picks the queue, so a held message returns to the queue it was
      // headed for.
      if (!this.currentMessage.isTransmitExpired())
      {
        this.transmitter.enqueueMessage(this.currentMessage, 0);
      }
      else
      {
        this.transmitter.enqueueMessage(this.currentMessage, this.currentMessage.isReport() ? 3 : 2);
      }

      Logger.log(new StringBuilder().append("PGTExpiredPacket(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("T.expired.packet", out);
  }
}
