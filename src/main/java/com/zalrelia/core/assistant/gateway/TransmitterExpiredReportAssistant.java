/*
 * Handles reports from transmitter queue 3. The retry action raises the retry count and resends
 * the report through transmitter queue 0, and discards it once the limit is reached. The normal
 * action uses the base hook, which only logs. A full queue 0 holds the report, and shutdown puts
 * it back on queue 3.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class TransmitterExpiredReportAssistant extends MessageAssistant
{
  public TransmitterExpiredReportAssistant(String id)
  {
    super("assistant.transmitter.report.expired", id);
  }

  protected final boolean preprocess()
  {
    if ((this.currentMessage == null) && (this.transmitter.isQueueReadable(3)))
    {
      this.currentMessage = this.transmitter.getQueuedMessage(3);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doRetry()
  {
    int retries = this.currentMessage.getRetryCount();
    // A reached limit discards the report rather than calling doNormal. Example: with limit 3, a
    // count of 3 is discarded, and a count of 2 is resent with count 3.
    if ((this.retryLimit >= 0) && (retries >= this.retryLimit))
    {
      discardMessage();

      return;
    }

    if (this.transmitter.isQueueWritable(0))
    {
      retries += 1;
      this.currentMessage.setRetryCount(retries);
      this.transmitter.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("expired report retry(").append(retries).append(") !").toString(), 8589934592L);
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
      this.transmitter.enqueueMessage(this.currentMessage, 3);

      Logger.log(new StringBuilder().append("PGTExpiredReport(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("T.expired.report", out);
  }
}
