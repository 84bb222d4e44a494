/*
 * Takes messages from the gateway's expired input, using the receiver's expiration, and moves them
 * to receiver queue 3 for reports or queue 2 for other messages. Messages that are not reports are
 * recorded as expired on the receiver when they are taken. The normal action needs both queues to
 * be writable; otherwise the message is held, and shutdown enqueues it without that check.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class ReceiverExpiredPacketAssistant extends MessageAssistant
{
  public ReceiverExpiredPacketAssistant(String id)
  {
    super("assistant.receiver.packet.expired", id);
  }

  protected final boolean preprocess()
  {
    if (this.currentMessage == null)
    {
      this.currentMessage = this.gateway.takeExpiredInput(this.receiver.getExpiration());
      if (this.currentMessage != null)
      {
        this.processCount += 1;

        // Only messages that are not reports count toward the receiver's expired record.
        if (!this.currentMessage.isReport())
          this.receiver.recordExpired();
      }

    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doNormal()
  {
    // Both queues must be writable before either one is used.
    if ((this.receiver.isQueueWritable(2)) && (this.receiver.isQueueWritable(3)))
    {
      this.receiver.enqueueMessage(this.currentMessage, this.currentMessage.isReport() ? 3 : 2);

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append(this.currentMessage.isReport() ? "report expired !" : new StringBuilder().append("message expired(").append(this.receiver.getExpiration()).append("ms) !").toString()).toString(), 8589934592L);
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
      this.receiver.enqueueMessage(this.currentMessage, this.currentMessage.isReport() ? 3 : 2);

      Logger.log(new StringBuilder().append("PGRExpiredPacket(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") expired !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("R.expired.packet", out);
  }
}
