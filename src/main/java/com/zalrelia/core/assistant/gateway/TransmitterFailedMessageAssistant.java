/*
 * Handles failed messages from transmitter queue 4. The action for each message comes from its
 * result code when a mapping exists, and from the default action otherwise. Retry resends through
 * transmitter queue 0 until the retry limit is reached, then falls back to doNormal. doNormal
 * inputs a failure report to the gateway when the message asked for one, and otherwise only logs.
 * The result map is built in prepare from the result children, and a held message is put back on
 * queue 4 at shutdown.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.assistant.FailurePolicy;
import com.zalrelia.message.AddressInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TransmitterFailedMessageAssistant extends MessageAssistant
{
  /**
   * Maps result codes, as decimal strings, to actions already passed through
   * FailurePolicy.normalize.
   */
  private Hashtable resultMap;

  public TransmitterFailedMessageAssistant(String id)
  {
    super("assistant.transmitter.message.failed", id);

    // Created here so that prepare can fill it before any message is handled.
    this.resultMap = new Hashtable();
  }

  public final void finalize()
  {
    super.finalize();

    this.resultMap.clear();
    this.resultMap = null;
  }

  protected final boolean preprocess()
  {
    if ((this.currentMessage == null) && (this.transmitter.isQueueReadable(4)))
    {
      this.currentMessage = this.transmitter.getQueuedMessage(4);
      if (this.currentMessage != null)
        this.processCount += 1;
    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doNormal()
  {
    // Without a requested report, the message is only logged and then dropped in postprocess.
    if (this.currentMessage.isReportRequested())
    {
      if (this.gateway.canInput())
      {
        this.currentMessage.setReport(true);
        this.currentMessage.setReportTime(System.currentTimeMillis());

        AddressInfo addrInfo = this.currentMessage.getAddressInfo();
        // The report status is the address description when it is non-empty; otherwise it is the
        // result code, so code 12 gives status 12.
        String rptData = addrInfo.getDescription();
        if ((rptData != null) && (rptData.length() > 0))
          this.currentMessage.setReportStatus(rptData);
        else
          this.currentMessage.setReportStatus(Integer.toString(this.currentMessage.getResultCode()));
        // The report is input at the message's own priority.
        this.gateway.inputMessage(this.currentMessage, this.currentMessage.getPriority());

        Logger.log(new StringBuilder().append("PGTFailedMessage(").append(getName()).append(").doNormal : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") input !").toString(), 4503600164241408L);
      }
      else
      {
        this.clearFlag = false;
      }
    }
    else
    {
      Logger.log(new StringBuilder().append("PGTFailedMessage(").append(getName()).append(").doNormal : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append("|NR) failed(").append(this.currentMessage.getResultCode()).append(") !").toString(), 9007199791611904L);
    }
  }

  protected final void doRetry()
  {
    int retries = this.currentMessage.getRetryCount();
    // Example: with limit 2, a retry count of 2 leads to doNormal, and a count of 1 becomes 2 and
    // the message is resent.
    if ((this.retryLimit >= 0) && (retries >= this.retryLimit))
    {
      doNormal();

      return;
    }

    if (this.transmitter.isQueueWritable(0))
    {
      retries += 1;
      this.currentMessage.setRetryCount(retries);

      this.transmitter.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("PGTFailedMessage(").append(getName()).append(").doRetry : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") retry(").append(retries).append(") !").toString(), 4503600164241408L);
    }
    else
    {
      this.clearFlag = false;
    }
  }

  // A configured action for the message's result code overrides the default action.
  protected final void doAction(String action)
  {
    // The result code becomes the map key, so code 5 looks up key 5; a non-empty mapped action
    // replaces the default.
    String rptData = Integer.toString(this.currentMessage.getResultCode());
    if ((rptData != null) && (rptData.length() > 0))
    {
      String cfgRoute = (String)this.resultMap.get(rptData);
      if ((cfgRoute != null) && (cfgRoute.length() > 0))
      {
        action = cfgRoute;
      }
    }
    super.doAction(action);
  }

  protected final boolean prepare(Config config, File basePath)
  {
    Enumeration result = config.getChildren("result");
    while (result.hasMoreElements())
    {
      Config resultConfig = (Config)result.nextElement();

      String code = resultConfig.getString("\\.value", null);
      // Entries without a value are skipped, and a later entry with the same value replaces an
      // earlier one.
      if ((code != null) && (code.length() > 0))
      {
        String action = resultConfig.getString("\\.action", null);

        this.resultMap.put(code, FailurePolicy.normalize(action));
      }
    }

    // The result map is filled before the superclass prepare reads the default action.
    return super.prepare(config, basePath);
  }

  public final void shutdown()
  {
    super.shutdown();

    if ((this.currentMessage != null) && (!this.clearFlag))
    {
      this.transmitter.enqueueMessage(this.currentMessage, 4);

      Logger.log(new StringBuilder().append("PGTFailedMessage(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("T.failed.message", out);
  }
}
