/*
 * Handles messages from receiver queue 2. The retry action sends them back to transmitter queue 0
 * until the expired retry limit is reached. The normal action, and retry once the limit is
 * reached, input them to the gateway as NREPORT reports. A message that is already handled is only
 * logged. When the gateway or the queue is unavailable the message is held, and shutdown puts it
 * back on receiver queue 2.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class ReceiverExpiredMessageAssistant extends MessageAssistant
{
  public ReceiverExpiredMessageAssistant(String id)
  {
    super("assistant.receiver.message.expired", id);
  }

  protected final boolean preprocess()
  {
    // A new message is fetched only when none is held, and each fetch adds one to processCount.
    if ((this.currentMessage == null) && (this.receiver.isQueueReadable(2)))
    {
      this.currentMessage = this.receiver.getQueuedMessage(2);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doNormal()
  {
    // An already handled message is only logged, then cleared in postprocess.
    if (this.currentMessage.isHandled())
    {
      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("report accomplished !").toString(), 8589934592L);

      return;
    }

    if (this.gateway.canInput())
    {
      // The message itself is turned into a report before it is input.
      this.currentMessage.setReport(true);
      this.currentMessage.setReportStatus("NREPORT");
      this.currentMessage.setReportTime(System.currentTimeMillis());

      this.gateway.inputMessage(this.currentMessage, this.currentMessage.getPriority());

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("expired message input !").toString(), 8589934592L);
    }
    else
    {
      this.clearFlag = false;
    }
  }

  protected final void doRetry()
  {
    // The expired retry count is used here, separate from the normal retry count that is reset
    // below.
    int retries = this.currentMessage.getExpiredRetryCount();
    // Example: with limit 2 and an expired count of 2, the message falls back to doNormal; with
    // count 1 it is resent and the count becomes 2.
    if ((this.retryLimit >= 0) && (retries >= this.retryLimit))
    {
      doNormal();

      return;
    }

    if (this.transmitter.isQueueWritable(0))
    {
      // The normal retry count is reset so the resend starts with no transmit retries.
      this.currentMessage.setRetryCount(0);
      retries += 1;
      this.currentMessage.setExpiredRetryCount(retries);
      this.transmitter.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("expired message retry(").append(retries).append(") !").toString(), 8589934592L);
    }
    else {
      this.clearFlag = false;
    }
  }

  public final void shutdown()
  {
    super.shutdown();

    if ((this.currentMessage != null) && (!this.clearFlag))
    {
      this.receiver.enqueueMessage(this.currentMessage, 2);

      Logger.log(new StringBuilder().append("PGRExpiredMessage(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("R.expired.message", out);
  }
}
