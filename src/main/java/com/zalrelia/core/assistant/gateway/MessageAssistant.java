/*
 * Base for assistants that hold one Envelope at a time and apply a configured action to it. Each
 * cycle a subclass preprocess fetches into currentMessage and calls this preprocess, which sets
 * clearFlag. process then sends the action through doAction to doNormal, discardMessage or
 * doRetry, and postprocess drops the message only if clearFlag is still set. A hook that cannot
 * hand the message on sets clearFlag to false, so the same message is handled again next cycle.
 * The action and retry limit come from prepare, and processCount is kept in session properties
 * under a key built from the id.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.config.Config;
import com.zalrelia.assistant.FailurePolicy;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public abstract class MessageAssistant extends GatewayAssistant
{
  /**
   * Message being handled; while it is non-null, subclass preprocess methods fetch nothing new.
   */
  protected Envelope currentMessage;

  private String action;

  /**
   * Read from the retry setting, default 0; subclass retry hooks test it only when it is 0 or
   * more, so a negative value never ends retries.
   */
  protected int retryLimit;

  /**
   * Set to true at the start of each cycle; a hook sets it to false when a queue or the gateway
   * input is unavailable, so the message is kept and subclass shutdown can requeue it.
   */
  protected boolean clearFlag;

  /**
   * Counts messages fetched by subclasses; it survives restarts through loadProperties and
   * applyProperties.
   */
  protected int processCount;

  public MessageAssistant(String type, String id)
  {
    super(type, id);
  }

  public void finalize()
  {
    super.finalize();

    this.action = null;
    this.currentMessage = null;
  }

  /**
   * The default hooks only log, so for an action a subclass does not override, clearFlag stays set
   * and the message is dropped after the cycle.
   */
  protected void doNormal()
  {
     Logger.log("PGMessageAssistant(" + getName() + ").doNormal : " + "action(normal) not supported !", 9007201402224640L);
  }

  protected void doRetry()
  {
    Logger.log("PGMessageAssistant(" + getName() + ").doRetry : " + "action(retry) not supported !", 9007199791611904L);
  }

  protected final void discardMessage()
  {
    if (this.currentMessage != null)
      this.currentMessage.discard();
    Logger.log("PGMessageAssistant(" + getName() + ").process : " + (this.currentMessage.isReport() ? "report" : "message") + "(" + this.currentMessage.getId() + ") was discarded !", 4503600164241408L);
  }

  // Action names are normalized by FailurePolicy, so they are compared by reference.
  protected void doAction(String action)
  {
    // Any value other than these three is logged, and the message is still cleared in postprocess
    // because clearFlag stays true.
    if (action == "normal")
      doNormal();
    else if (action == "discard")
      discardMessage();
    else if (action == "retry")
      doRetry();
    else
      Logger.log("PGMessageAssistant(" + getName() + ").doUnknow : " + "action(" + this.action + ") not supported !", 9007199791611904L);
  }

  protected boolean preprocess()
  {
    // Reset here so that only a hook running in this cycle can keep the message.
    this.clearFlag = true;

    return super.preprocess();
  }

  protected final boolean process() {
    // On an exception the error is logged and false is returned, and the superclass process is not
    // called.
    try {
      if (this.currentMessage != null)
      {
        doAction(this.action);
      }
      return super.process();
    }
    catch (Exception err)
    {
      Logger.logException(err, 36028797555834880L);

      Logger.log("PGMessageAssistant(" + getName() + ").process : " + err.getMessage(), 36028797555834880L);

      Logger.log("PGMessageAssistant(" + getName() + ").process : " + "unexpected exit !", 36028797555834880L);
    }

    return false;
  }

  protected final boolean postprocess()
  {
    // When a hook set clearFlag to false, currentMessage survives into the next cycle, where
    // preprocess skips fetching.
    if (this.clearFlag)
      this.currentMessage = null;
    return super.postprocess();
  }

  protected boolean prepare(Config config, File basePath)
  {
    String cfgRoute = FailurePolicy.normalize(config.getString("\\.action", null));
    this.action = cfgRoute;

    // With the default 0, a retry hook finds the limit reached on the first attempt.
    this.retryLimit = config.getInt("\\.retry", 0);

    return super.prepare(config, basePath);
  }

  protected final boolean loadProperties(SessionProperties sessionProps)
  {
    // Must match the key built in applyProperties, or a restored count starts again at 0.
    String countKey = new StringBuilder().append("a").append(Hex.toHex(getId())).toString();
    // If Hex.toHex returns 3f the key is a3f.count; a missing entry gives a count of 0.
    this.processCount = sessionProps.getInt(countKey + ".count", 0);

    return super.loadProperties(sessionProps);
  }

  protected final void applyProperties(SessionProperties sessionProps)
  {
    String countKey = new StringBuilder().append("a").append(Hex.toHex(getId())).toString();
    // Writes the counter under the same key that loadProperties reads.
    sessionProps.setInt(countKey + ".count", this.processCount);

    super.applyProperties(sessionProps);
  }

  public final void fillProperties(Properties statusProps)
  {
    super.fillProperties(statusProps);

    statusProps.put("action", this.action);
    statusProps.put("retry", Integer.toString(this.retryLimit));
    statusProps.put("clear flag", Boolean.toString(this.clearFlag));
    statusProps.put("process count", Integer.toString(this.processCount));
    // The current message is shown by its id, or as (no message) when none is held.
    statusProps.put("current message", this.currentMessage != null ? this.currentMessage.getId() : "(no message)");
  }

  // Prints one status row; each column is padded with spaces to a fixed width.
  protected final void printRow(String name, PrintWriter out)
  {
    // Column widths are 10, 20, 10, 10, 10 and 14; padding only appends spaces, so a longer value
    // prints in full and shifts the later columns.
    String field = new StringBuilder().append("a").append(Hex.toHex(getId())).toString();
    while (field.length() < 10)
      field = new StringBuilder().append(field).append(" ").toString();
    out.print(field);

    field = name;
    while (field.length() < 20)
      field = new StringBuilder().append(field).append(" ").toString();
    out.print(field);

    field = new StringBuilder().append("C : ").append(this.clearFlag).toString();
    while (field.length() < 10)
      field = new StringBuilder().append(field).append(" ").toString();
    out.print(field);

    field = this.action;
    if ((field == null) || (field.length() <= 0))
      field = "unknow";
    while (field.length() < 10)
      field = new StringBuilder().append(field).append(" ").toString();
    out.print(field);

    field = new StringBuilder().append("R : ").append(this.retryLimit).toString();
    while (field.length() < 10)
      field = new StringBuilder().append(field).append(" ").toString();
    out.print(field);

    // Example: a held message with processCount 7 prints as MSG Y|7, padded to 14 characters.
    field = new StringBuilder().append("MSG ").append(this.currentMessage != null ? "Y" : "N").append("|").append(this.processCount).toString();
    while (field.length() < 14)
      field = new StringBuilder().append(field).append(" ").toString();
    out.print(field);
  }
}
