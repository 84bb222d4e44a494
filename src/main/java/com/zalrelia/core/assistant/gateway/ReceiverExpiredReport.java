package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;

import java.io.PrintWriter;

/**
 * Takes expired reports from the receiver's store 3 and sets them on the gateway as responses.
 * retry() hands them to the transmitter's store 0.
 */
public final class ReceiverExpiredReport extends ExpiredAssistant
{
   public ReceiverExpiredReport(String name)
   {
      super("assistant.receiver.report.expired", name);
   }

   @Override
   protected final boolean preprocess()
   {
      // At most one message is held at a time. A new one is taken only after the current one is
      // cleared. The state is -1 while a message is held, otherwise 0.
      if (message == null && receiver.hasExpiredMessage(3))
      {
         message = receiver.takeExpiredMessage(3);
         if (message != null)
            retryCount++;
      }
      setState((message != null) ? -1 : 0);
      return super.preprocess();
   }

   @Override
   protected final void handleInput()
   {
      // Clearing running when the gateway cannot queue makes shutdown save the held message back
      // to store 3.
      if (gateway.canQueue())
      {
         gateway.setResponse(message, message.getPacket());
         Logger.log("Message(" + message.getName() + ")@" + getName() + " : " + "expired report("
               + message.getCode() + ") input !", 8589934592L);
      }
      else
         running = false;
   }

   @Override
   protected final void retry()
   {
      if (transmitter.canRetry(0))
      {
         transmitter.saveExpiredMessage(message, 0);
         Logger.log("Message(" + message.getName() + ")@" + getName() + " : " + "expired report("
               + message.getCode() + ") retry !", 8589934592L);
      }
      else
         running = false;
   }

   @Override
   public final void shutdown()
   {
      super.shutdown();
      if (message != null && !running)
      {
         receiver.saveExpiredMessage(message, 3);
         Logger.log("PGRExpiredReport(" + getName() + ").shutdown : "
               + (message.isReport() ? "report" : "message") + "(" + message.getName() + ") saved !",
               4503600164241408L);
      }
   }

   public final void printStatus(PrintWriter writer)
   {
      printRow("R.expired.report", writer);
   }
}
