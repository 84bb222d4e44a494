/*
 * Handles messages from receiver queue 4. The normal action discards them, and the retry action
 * inputs them to the gateway again at their own priority. If the gateway cannot take input, the
 * message is held and, at shutdown, put back on queue 4.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class ReceiverFailedMessageAssistant extends MessageAssistant
{
  public ReceiverFailedMessageAssistant(String id)
  {
    super("assistant.receiver.message.failed", id);
  }

  protected final boolean preprocess()
  {
    if ((this.currentMessage == null) && (this.receiver.isQueueReadable(4)))
    {
      this.currentMessage = this.receiver.getQueuedMessage(4);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  /**
   * Here the normal action also discards, so normal and discard behave the same.
   */
  protected final void doNormal()
  {
    discardMessage();
  }

  protected final void doRetry()
  {
    // retryLimit is not checked, so each retry inputs the message again whenever the gateway can
    // take it.
    if (this.gateway.canInput())
    {
      this.gateway.inputMessage(this.currentMessage, this.currentMessage.getPriority());

      Logger.log(new StringBuilder().append("PGRFailedMessage(").append(getName()).append(").doRetry : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") input !").toString(), 4503600164241408L);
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
      this.receiver.enqueueMessage(this.currentMessage, 4);

      Logger.log(new StringBuilder().append("PGRFailedMessage(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("R.failed.message", out);
  }
}
