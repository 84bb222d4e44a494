/*
 * Takes outgoing messages from the gateway and settles each one in doNormal. A message may be
 * scheduled for later, turned into a report or dropped when its validity has expired or the
 * gateway prohibits it, or enqueued on transmitter queue 0. Reports skip the schedule, validity
 * and prohibition checks. A message that cannot be handed on because gateway input or the queue is
 * unavailable is held for the next cycle and, on shutdown, put on queue 0.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class TransmitterNormalMessageAssistant extends MessageAssistant
{
  public TransmitterNormalMessageAssistant(String id)
  {
    super("assistant.transmitter.message.normal", id);
  }

  protected final boolean preprocess()
  {
    if ((this.currentMessage == null) && (this.gateway.hasOutput()))
    {
      this.currentMessage = this.gateway.pollOutput();
      if (this.currentMessage != null)
      {
        // Pending is cleared as soon as the message is taken, even if it is then held for more
        // cycles.
        this.currentMessage.setPending(false);
        this.processCount += 1;
      }

    }

    setIdleTime(this.currentMessage != null ? -1 : 0);

    return super.preprocess();
  }

  protected final void doNormal()
  {
    long delay = 0L;

    // Messages scheduled more than a second ahead are handed to the scheduler.
    if ((!this.currentMessage.isReport()) && (this.currentMessage.getScheduleTime() > 0L) && (this.gateway.isScheduleSupported()))
    {
      // Example: a schedule time 5000 ms ahead gives a delay of 5000, above 1000, so the message
      // is stored under schedule@ plus its id and the method returns; a delay of 800 or a past
      // time is reset to 0 and handling goes on.
      delay = this.currentMessage.getScheduleTime() - System.currentTimeMillis();
      if (delay > 1000L)
      {
        this.currentMessage.setAtTime(-1L);
        this.gateway.storeTransmitted(new StringBuilder().append("schedule@").append(this.currentMessage.getId()).toString(), this.currentMessage, delay);

        Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(this.gateway.getName()).append(" : ").append("message scheduled ").append(delay).append("ms later !").toString(), 8589934592L);

        return;
      }
      delay = 0L;
      this.currentMessage.setDelayTime(delay);
    }

    if ((!this.currentMessage.isReport()) && (this.currentMessage.isValidityExpired()))
    {
      this.currentMessage.setDelayTime(-1L);

      // An expired message that asked for a report becomes an EXPIRED report and is input;
      // otherwise it is logged and dropped in postprocess.
      if (this.currentMessage.isReportRequested())
      {
        if (this.gateway.canInput())
        {
          this.currentMessage.setReport(true);
          this.currentMessage.setReportStatus("EXPIRED");
          this.currentMessage.setReportTime(System.currentTimeMillis());
          this.gateway.inputMessage(this.currentMessage, this.currentMessage.getPriority());

          Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("message(EXPIRED) queued input !").toString(), 8589934592L);
        }
        else
        {
          this.clearFlag = false;
        }

      }
      else
      {
        Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("message(EXPIRED) was discarded !").toString(), 8589934592L);
        return;
      }

    }
    else if ((!this.currentMessage.isReport()) && (this.gateway.isProhibited(this.currentMessage)))
    {
      // A prohibited message is handled the same way, with the status PROHIBITED.
      if (this.currentMessage.isReportRequested())
      {
        if (this.gateway.canInput())
        {
          this.currentMessage.setReport(true);
          this.currentMessage.setReportStatus("PROHIBITED");
          this.currentMessage.setReportTime(System.currentTimeMillis());
          this.gateway.inputMessage(this.currentMessage, this.currentMessage.getPriority());

          Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("message(PROHIBITED) queued input !").toString(), 8589934592L);
        }
        else
        {
          this.clearFlag = false;
        }

      }
      else
      {
        Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("message(PROHIBITED) was discarded !").toString(), 8589934592L);
        return;
      }

    }
    else if (this.transmitter.isQueueWritable(0))
    {
      // Only messages that passed both the validity and prohibition checks reach transmitter queue
      // 0.
      this.transmitter.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("Message(").append(this.currentMessage.getId()).append(")@").append(getName()).append(" : ").append("normal message output !").toString(), 8589934592L);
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
      // A held message goes to queue 0 whichever branch held it, including one that was waiting
      // for gateway input to send its report.
      this.transmitter.enqueueMessage(this.currentMessage, 0);

      Logger.log(new StringBuilder().append("PGTNormalMessage(").append(getName()).append(").shutdown : ").append(this.currentMessage.isReport() ? "report" : "message").append("(").append(this.currentMessage.getId()).append(") saved !").toString(), 4503600164241408L);
    }
  }

  public final void print(PrintWriter out)
  {
    printRow("T.normal.message", out);
  }
}
