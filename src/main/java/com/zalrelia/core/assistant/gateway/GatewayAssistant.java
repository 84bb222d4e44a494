/*
 * Binds a gateway assistant to the PacketGateway that owns it and keeps that gateway's receiver
 * and transmitter at hand for subclasses. prepared() checks the owner and caches the gateway,
 * receiver and transmitter, stopping with a log entry at the first one that is missing.
 * preprocess() then swaps in fresh ones from the gateway whenever a cached one has stopped
 * running. Subclasses read the three protected fields directly, so prepared() has to succeed
 * before preprocess() runs.
 */
package com.zalrelia.core.assistant.gateway;

import com.zalrelia.Logger;
import com.zalrelia.gateway.PacketGatewayReceiver;
import com.zalrelia.gateway.GatewayTransmitter;
import com.zalrelia.gateway.PacketGateway;

import java.util.Properties;

/**
 * Extends the framework class of the same simple name, which is why the superclass is written
 * fully qualified.
 */
public abstract class GatewayAssistant extends com.zalrelia.assistant.GatewayAssistant
{
   protected PacketGateway gateway;
   protected PacketGatewayReceiver receiver;
   protected GatewayTransmitter transmitter;

   public GatewayAssistant(String typeId, String name)
   {
      super(typeId, name);
   }

   public void finalize()
   {
      super.finalize();
      gateway = null;
      receiver = null;
      transmitter = null;
   }

   protected final boolean prepared()
   {
      if (!(getOwner() instanceof PacketGateway))
      {
         Logger.log("PGAssistant(" + getName() + ").prepared : " + "invalid owner of assistant !",
               36028797555834880L);
         return false;
      }

      gateway = (PacketGateway) getOwner();

      receiver = gateway.getReceiver();
      if (receiver == null)
      {
         Logger.log("PGAssistant(" + getName() + ").prepared : " + "fail to get receiver of gateway !",
               36028797555834880L);
         return false;
      }

      transmitter = gateway.getTransmitter();
      if (transmitter == null)
      {
         Logger.log("PGAssistant(" + getName() + ").prepared : " + "fail to get transmitter of gateway !",
               36028797555834880L);
         return false;
      }

      return super.prepared();
   }

   protected boolean preprocess()
   {
      // Assumes prepared() already filled receiver and transmitter. A replacement is only checked
      // for null, not for whether it is running.
      if (!receiver.isRunning())
      {
         receiver = gateway.getReceiver();
         if (receiver == null)
         {
            Logger.log("PGAssistant(" + getName() + ").preprocess : " + "fail to get receiver of gateway !",
                  36028797555834880L);
            return false;
         }
      }

      if (!transmitter.isRunning())
      {
         transmitter = gateway.getTransmitter();
         if (transmitter == null)
         {
            Logger.log("PGAssistant(" + getName() + ").preprocess : " + "fail to get transmitter of gateway !",
                  36028797555834880L);
            return false;
         }
      }

      return super.preprocess();
   }

   public void fillProperties(Properties properties)
   {
      super.fillProperties(properties);

      // Status entries are left out until prepared() has cached the endpoints.
      if (receiver != null)
         properties.put("receiver status", receiver.isRunning() ? "yes" : "NO");
      if (transmitter != null)
         properties.put("transmitter status", transmitter.isRunning() ? "yes" : "NO");
   }
}
