/*
 * Handles messages from the transmitter's queue 2 one at a time. doNormal() turns a pending
 * message into a no-response result stamped with the current time and passes it to the gateway as
 * input. doRetry() sends the message again through the transmitter's queue 0 until its retry count
 * reaches retryLimit, then falls back to doNormal(). A message that cannot be placed is kept via
 * clearFlag and returned to queue 2 on shutdown.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;
import com.zalrelia.message.ReportStatus;

import java.io.PrintWriter;

public final class TransmitterExpiredMessage extends MessageAssistant
{
   public TransmitterExpiredMessage(String name)
   {
      super("assistant.transmitter.message.expired", name);
   }

   @Override
   protected final boolean preprocess()
   {
      if (currentMessage == null && transmitter.isQueueReadable(2))
      {
         currentMessage = transmitter.getQueuedMessage(2);
         if (currentMessage != null)
            processCount++;
      }
      setIdleTime((currentMessage != null) ? -1 : 0);
      return super.preprocess();
   }

   @Override
   protected final void doNormal()
   {
      // A message that is no longer pending is only logged; clearFlag is left as it is, so the
      // message is not kept.
      if (currentMessage.isPending())
      {
         if (gateway.canInput())
         {
            currentMessage.setNoResponse(true);
            currentMessage.setStatus("NRESPON");
            currentMessage.setTimestamp(System.currentTimeMillis());
            gateway.inputMessage(currentMessage, currentMessage.getPriority());
            Logger.log("Message(" + currentMessage.getId() + ")@" + getName() + " : " + "message(NO response) queued input !",
               8589934592L);
         }
         else
            clearFlag = false;
      }
      else
         Logger.log("PGTExpiredMessage(" + getName() + ").doNormal : "
               + (currentMessage.isReport() ? "report" : "message") + "(" + currentMessage.getId() + "|NR) no response !",
               9007199791611904L);
   }

   @Override
   protected final void doRetry()
   {
      int retryCount = currentMessage.getRetryCount();
      // A negative retryLimit never ends retries. At the limit the message is finished as a
      // no-response result.
      if (retryLimit >= 0 && retryCount >= retryLimit)
         doNormal();
      else
      {
         if (transmitter.isQueueWritable(0))
         {
            ReportStatus status = currentMessage.getReportStatus();
            // The report status is updated before the retry count grows and the message is
            // requeued.
            status.update();
            currentMessage.setRetryCount(++retryCount);
            transmitter.enqueueMessage(currentMessage, 0);
            Logger.log("Message(" + currentMessage.getId() + ")@" + getName() + " : " + "expired "
                  + (currentMessage.isReport() ? "report" : "message") + " retry(" + retryCount + ") !",
                  8589934592L);
         }
         else
            clearFlag = false;
      }
   }

   @Override
   public final void shutdown()
   {
      super.shutdown();
      if (currentMessage != null && !clearFlag)
      {
         transmitter.enqueueMessage(currentMessage, 2);
         Logger.log("PGTExpiredMessage(" + getName() + ").shutdown : "
               + (currentMessage.isReport() ? "report" : "message") + "(" + currentMessage.getId() + ") saved !",
               4503600164241408L);
      }
   }

   public final void print(PrintWriter writer)
   {
      printRow("T.expired.message", writer);
   }
}
