/*
 * Handles reports from the transmitter's queue 1 one at a time, passing each to the gateway as
 * input or sending it again through queue 0. Resends are bounded by the message's retry count
 * checked against retryLimit; once the limit is reached the report goes to the gateway. doAction
 * can swap the action name using a map from status value to action, built from the "status" config
 * children. A report that cannot be placed is kept via clearFlag and returned to queue 1 on
 * shutdown.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.assistant.FailurePolicy;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public final class TransmitterNormalReport extends MessageAssistant
{
   /**
    * Maps a status value to its normalized action name; a repeated value keeps the last entry
    * read.
    */
   private Hashtable actionMap = new Hashtable();

   public TransmitterNormalReport(String name)
   {
      super("assistant.transmitter.report.normal", name);
   }

   public final void finalize()
   {
      super.finalize();
      actionMap.clear();
      actionMap = null;
   }

   @Override
   protected final boolean preprocess()
   {
      if (currentMessage == null && transmitter.isQueueReadable(1))
      {
         currentMessage = transmitter.getQueuedMessage(1);
         if (currentMessage != null)
            processCount++;
      }
      setIdleTime((currentMessage != null) ? -1 : 0);
      return super.preprocess();
   }

   @Override
   protected final void doNormal()
   {
      if (gateway.canInput())
      {
         gateway.inputMessage(currentMessage, currentMessage.getPriority());
         Logger.log("Message(" + currentMessage.getId() + ")@" + getName() + " : " + "normal report input !",
               8589934592L);
      }
      else
         clearFlag = false;
   }

   @Override
   protected final void doRetry()
   {
      int retryCount = currentMessage.getRetryCount();
      // Unlike the receiver side, this counts sends, not receives. Example: with limit 2, count 2
      // goes to doNormal and count 1 is requeued with count 2. A negative limit never stops
      // retries.
      if (retryLimit >= 0 && retryCount >= retryLimit)
         doNormal();
      else
      {
         if (transmitter.isQueueWritable(0))
         {
            currentMessage.setNoResponse(false);
            currentMessage.setRetryCount(++retryCount);
            transmitter.enqueueMessage(currentMessage, 0);
            Logger.log("Message(" + currentMessage.getId() + ")@" + getName() + " : " + "normal report retry("
                  + retryCount + ") !", 8589934592L);
         }
         else
            clearFlag = false;
      }
   }

   @Override
   protected final void doAction(String name)
   {
      String key = currentMessage.getKey();
      // Without a key or a mapped name, the caller's action stands.
      if (key != null && key.length() > 0)
      {
         String newName = (String) actionMap.get(key);
         if (newName != null && newName.length() > 0)
            name = newName;
      }

      super.doAction(name);
   }

   @Override
   protected final boolean prepare(Config config, File workDir)
   {
      for (Enumeration en = config.getChildren("status"); en.hasMoreElements();)
      {
         Config statusGroup = (Config) en.nextElement();
         String value = statusGroup.getString("\\.value", null);
         if (value != null && value.length() > 0)
            actionMap.put(value, FailurePolicy.normalize(statusGroup.getString("\\.action", null)));
      }

      return super.prepare(config, workDir);
   }

   @Override
   public final void shutdown()
   {
      super.shutdown();
      // Saves a kept report back to queue 1 so it is not lost at shutdown.
      if (currentMessage != null && !clearFlag)
      {
         transmitter.enqueueMessage(currentMessage, 1);
         Logger.log("PGTNormalReport(" + getName() + ").shutdown : "
               + (currentMessage.isReport() ? "report" : "message") + "(" + currentMessage.getId() + ") saved !",
               4503600164241408L);
      }
   }

   public final void print(PrintWriter writer)
   {
      printRow("T.normal.report", writer);
   }
}
