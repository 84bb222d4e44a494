package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;
import com.zalrelia.message.ReportStatus;

import java.io.PrintWriter;

/**
 * Handles messages taken from the transmitter's store 2. Pending ones are queued to the gateway as
 * no-response. Others are only logged.
 */
public final class TransmitterExpiredMessage extends ExpiredAssistant
{
   public TransmitterExpiredMessage(String name)
   {
      super("assistant.transmitter.message.expired", name);
   }

   @Override
   protected final boolean preprocess()
   {
      if (message == null && transmitter.hasExpiredMessage(2))
      {
         message = transmitter.takeExpiredMessage(2);
         if (message != null)
            retryCount++;
      }
      setState((message != null) ? -1 : 0);
      return super.preprocess();
   }

   @Override
   protected final void handleInput()
   {
      if (message.isPending())
      {
         if (gateway.canQueue())
         {
            // The message is marked no-response with status "NRESPON" and the current time before
            // it is queued.
            message.setNoResponse(true);
            message.setStatus("NRESPON");
            message.setTimestamp(System.currentTimeMillis());
            gateway.queue(message);
            Logger.log("Message(" + message.getName() + ")@" + getName() + " : " + "message(NO response) queued input !",
               8589934592L);
         }
         else
            running = false;
      }
      else
         Logger.log("PGTExpiredMessage(" + getName() + ").doNormal : "
               + (message.isReport() ? "report" : "message") + "(" + message.getName() + "|NR) no response !",
               9007199791611904L);
   }

   @Override
   protected final void retry()
   {
      // This count lives on the message. It is separate from the assistant's retryCount field,
      // which counts messages taken. A negative maxRetries never stops retrying. With maxRetries
      // 3, counts 0, 1 and 2 are re-saved as 1, 2 and 3. At 3 the message goes to handleInput
      // instead.
      int retryCount = message.getRetryCount();
      if (maxRetries >= 0 && retryCount >= maxRetries)
         handleInput();
      else
      {
         if (transmitter.canRetry(0))
         {
            ReportStatus status = message.getStatus();
            // The status is updated before the message is re-saved to the transmitter's store 0.
            status.update();
            message.setRetryCount(++retryCount);
            transmitter.saveExpiredMessage(message, 0);
            Logger.log("Message(" + message.getName() + ")@" + getName() + " : " + "expired "
                  + (message.isReport() ? "report" : "message") + " retry(" + retryCount + ") !",
                  8589934592L);
         }
         else
            running = false;
      }
   }

   @Override
   public final void shutdown()
   {
      super.shutdown();
      if (message != null && !running)
      {
         // The message returns to store 2, where it was taken from.
         transmitter.saveExpiredMessage(message, 2);
         Logger.log("PGTExpiredMessage(" + getName() + ").shutdown : "
               + (message.isReport() ? "report" : "message") + "(" + message.getName() + ") saved !",
               4503600164241408L);
      }
   }

   public final void printStatus(PrintWriter writer)
   {
      printRow("T.expired.message", writer);
   }
}
