/*
 * Handles failed reports from transmitter queue 5. Retry raises the retry count and resends
 * through transmitter queue 0 until retryLimit is reached. After that it calls doNormal, which
 * here is the base hook that only logs, and the report is then dropped. A full queue 0 holds the
 * report, and shutdown returns it to queue 5.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class TransmitterFailedReportAssistant extends MessageAssistant
{
  public TransmitterFailedReportAssistant(String id)
  {
    super("assistant.transmitter.report.failed", id);
  }

  protected final boolean preprocess()
  {
    // A new report is fetched only when none is held, and each fetch adds one to processCount.
    if ((this.currentMessage == null) && (this.transmitter.isQueueReadable(5)))
    {
      this.currentMessage = this.transmitter.getQueuedMessage(5);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doRetry()
  {
    int retries = this.currentMessage.getRetryCount();
    // Example: with the default retryLimit of 0, the first retry goes straight to doNormal.
    if ((this.retryLimit >= 0) && (retries >= this.retryLimit))
    {
      doNormal();

      return;
    }

    // If queue 0 is full the count is left unchanged, so the same attempt is made again next
    // cycle.
    if (this.transmitter.isQueueWritable(0))
    {
      retries += 1;
      this.currentMessage.setRetryCount(retries);

      this.transmitter.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("PGTFailedReport(").append(getName()).append(").doRetry : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") retry(").append(retries).append(") !").toString(), 4503600164241408L);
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
      this.transmitter.enqueueMessage(this.currentMessage, 5);

      Logger.log(new StringBuilder().append("PGTFailedReport(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("T.failed.report", out);
  }
}
