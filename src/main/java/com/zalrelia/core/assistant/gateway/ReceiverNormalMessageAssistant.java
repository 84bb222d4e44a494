/*
 * Moves messages from receiver queue 0 into the gateway input, at each message's own priority,
 * under the normal action. If the gateway cannot take input, the message is held for the next
 * cycle and, on shutdown, returned to receiver queue 0.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class ReceiverNormalMessageAssistant extends MessageAssistant
{
  public ReceiverNormalMessageAssistant(String id)
  {
    super("assistant.receiver.message.normal", id);
  }

  protected final boolean preprocess()
  {
    // A new message is fetched only when none is held, and each fetch adds one to processCount.
    if ((this.currentMessage == null) && (this.receiver.isQueueReadable(0)))
    {
      this.currentMessage = this.receiver.getQueuedMessage(0);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doNormal()
  {
    // If the gateway cannot take input, the message is kept rather than lost; it is input again on
    // a later cycle.
    if (this.gateway.canInput())
    {
      this.gateway.inputMessage(this.currentMessage, this.currentMessage.getPriority());

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("normal message input !").toString(), 8589934592L);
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
      this.receiver.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("PGRNormalMessage(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("R.normal.message", out);
  }
}
