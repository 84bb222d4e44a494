/*
 * Takes reports from receiver queue 5 and relies on the base hooks: discard discards the report,
 * while normal and retry only log before the report is dropped. Shutdown puts a report back on
 * queue 5 only when clearFlag is false.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class ReceiverFailedReportAssistant extends MessageAssistant
{
  public ReceiverFailedReportAssistant(String id)
  {
    super("assistant.receiver.report.failed", id);
  }

  protected final boolean preprocess()
  {
    // A new report is fetched only when none is held, and each fetch adds one to processCount.
    if ((this.currentMessage == null) && (this.receiver.isQueueReadable(5)))
    {
      this.currentMessage = this.receiver.getQueuedMessage(5);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  public final void shutdown()
  {
    super.shutdown();

    // No hook in this class sets clearFlag to false, so this requeue depends on the flag's state
    // when shutdown runs.
    if ((this.currentMessage != null) && (!this.clearFlag))
    {
      this.receiver.enqueueMessage(this.currentMessage, 5);

      Logger.log(new StringBuilder().append("PGRFailedReport(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("R.failed.report", out);
  }
}
