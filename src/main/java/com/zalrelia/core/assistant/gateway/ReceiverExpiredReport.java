/*
 * Drains the receiver's queue 3 one message at a time. Through the MessageAssistant hooks it
 * either hands each message to the gateway as input or requeues it on the transmitter's queue 0.
 * Any hook that cannot proceed sets clearFlag false to keep the message, and shutdown() puts a
 * kept message back into queue 3.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

public final class ReceiverExpiredReport extends MessageAssistant
{
   public ReceiverExpiredReport(String name)
   {
      super("assistant.receiver.report.expired", name);
   }

   @Override
   protected final boolean preprocess()
   {
      // A new message is taken only when none is held, and each message taken is counted.
      if (currentMessage == null && receiver.isQueueReadable(3))
      {
         currentMessage = receiver.getQueuedMessage(3);
         if (currentMessage != null)
            processCount++;
      }
      // Idle time is -1 while a message is held and 0 otherwise.
      setIdleTime((currentMessage != null) ? -1 : 0);
      return super.preprocess();
   }

   @Override
   protected final void doNormal()
   {
      if (gateway.canInput())
      {
         gateway.inputMessage(currentMessage, currentMessage.getPriority());
         Logger.log("Message(" + currentMessage.getId() + ")@" + getName() + " : " + "expired report("
               + currentMessage.getResultCode() + ") input !", 8589934592L);
      }
      else
         clearFlag = false;
   }

   @Override
   protected final void doRetry()
   {
      // No retry count is read or changed here, unlike in the other report assistants.
      if (transmitter.isQueueWritable(0))
      {
         transmitter.enqueueMessage(currentMessage, 0);
         Logger.log("Message(" + currentMessage.getId() + ")@" + getName() + " : " + "expired report("
               + currentMessage.getResultCode() + ") retry !", 8589934592L);
      }
      else
         clearFlag = false;
   }

   @Override
   public final void shutdown()
   {
      super.shutdown();
      if (currentMessage != null && !clearFlag)
      {
         receiver.enqueueMessage(currentMessage, 3);
         Logger.log("PGRExpiredReport(" + getName() + ").shutdown : "
               + (currentMessage.isReport() ? "report" : "message") + "(" + currentMessage.getId() + ") saved !",
               4503600164241408L);
      }
   }

   public final void print(PrintWriter writer)
   {
      printRow("R.expired.report", writer);
   }
}
