/*
 * Abstract session base that gives each gateway transactor a message queue, transaction counters
 * and a flux controller, all created in the constructor. prepare configures the queue, adding a
 * default queue config when none exists. prepared loads properties from an owning GatewayBase,
 * starts the queue and registers the flux controller with Lifecycle. preprocess stops the session
 * if the queue is no longer running. preclosed saves properties and unregisters the flux
 * controller. Subclasses override loadProperties and saveProperties, which do nothing here, and
 * can persist counters through loadCounters and saveCounters under a key prefix.
 */
package com.zalrelia.gateway;

import com.zalrelia.FluxController;
import com.zalrelia.Lifecycle;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.MessageQueue;
import com.zalrelia.core.Session;
import com.zalrelia.message.Envelope;
import com.zalrelia.cache.properties.SessionProperties;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public abstract class GatewayTransactor extends Session
{
    /**
     * The queue names this session as its owner from construction until finalize clears it.
     */
    private MessageQueue messageQueue;
    private TransactionCounters counters;
    private FluxController flux;

    public GatewayTransactor(String type, String name)
    {
        super(type, name);

        messageQueue = new MessageQueue(name + ".messageQueue");
        messageQueue.setOwner(this);

        counters = new TransactionCounters();

        flux = new FluxController(0);
    }

    /**
     * Unregisters flux here as well as in preclosed, so a session that never reached preclosed is
     * not left registered.
     */
    public void finalize()
    {
        super.finalize();

        if (messageQueue != null)
        {
            messageQueue.setOwner((Session) null);

            messageQueue = null;
        }
        counters = null;
        if (flux != null)
        {
            Lifecycle.unregister(flux);

            flux = null;
        }
    }

    public final MessageQueue getMessageQueue()
    {
        return messageQueue;
    }

    /**
     * Returns false whenever the queue is not running, without asking the queue. getQueuedMessage
     * and enqueueMessage have no such guard, so call the readable or writable check first.
     */
    public final boolean isQueueReadable(int index)
    {
        if (messageQueue.isRunning())
        {
            return messageQueue.isReadable(index);
        }
        return false;
    }

    public final Envelope getQueuedMessage(int index)
    {
        return messageQueue.getMessage(index);
    }

    public final boolean isQueueWritable(int index)
    {
        if (messageQueue.isRunning())
        {
            return messageQueue.isWritable(index);
        }
        return false;
    }

    public final void enqueueMessage(Envelope message, int index)
    {
        messageQueue.putMessage(message, index);
    }

    public final void recordTransmitted()
    {
        counters.recordTransmitted();
    }

    public final void recordSuccess()
    {
        counters.recordSuccess();
    }

    public final void recordFailure()
    {
        counters.recordFailure();
    }

    public final void recordExpired()
    {
        counters.recordExpired();
    }

    public final void recordWaiting()
    {
        counters.recordWaiting();
    }

    /**
     * These package-level accessors let the transmitter read the waiting count and drive the flux
     * window.
     */
    final int waitingCount()
    {
        return counters.getWaiting();
    }

    final void startFluxWindow()
    {
        flux.startWindow();
    }

    final boolean isFluxWindowOpen()
    {
        return flux.isWindowOpen();
    }

    final int currentFlux()
    {
        return flux.getCurrentFlux();
    }

    final void setFluxWindow(int window)
    {
        flux.setFluxWindow(window);
    }

    /**
     * Reads the keys prefix + ".total", ".success", ".failure" and ".expire", each defaulting to 0
     * when missing. For example, prefix "transmitter" reads "transmitter.total". The waiting count
     * is neither loaded nor saved. Always returns true.
     */
    protected final boolean loadCounters(String prefix,
            SessionProperties sessionProperties)
    {

        counters.setTotal(sessionProperties.getInt(prefix + ".total", 0));
        counters.setSuccess(sessionProperties.getInt(prefix + ".success", 0));
        counters.setFailure(sessionProperties.getInt(prefix + ".failure", 0));
        counters.setExpired(sessionProperties.getInt(prefix + ".expire", 0));

        return true;
    }

    /**
     * Writes the same four keys that loadCounters reads, so a saved session reloads the same
     * totals.
     */
    protected final void saveCounters(String prefix,
            SessionProperties sessionProperties)
    {

        sessionProperties.setInt(prefix + ".total", counters.getTotal());
        sessionProperties.setInt(prefix + ".success", counters.getSuccess());
        sessionProperties.setInt(prefix + ".failure", counters.getFailure());
        sessionProperties.setInt(prefix + ".expire", counters.getExpired());
    }

    /**
     * By default nothing is loaded and prepared continues.
     */
    protected boolean loadProperties(SessionProperties sessionProperties)
    {
        return true;
    }

    protected void saveProperties(SessionProperties sessionProperties)
    {
    }

    protected boolean prepare(Config config, File file)
    {
        Config queueConfig;
        // When config has no "queue" child, the default is added to config, so later reads of
        // config see it too.
        if ((queueConfig = config.getChild("queue")) == null)
        {
            queueConfig = new Config("queue");
            queueConfig.setAttribute("type", "queue.direct.classify");
            queueConfig.setAttribute("cache", "32");
            queueConfig.setAttribute("size", "1024");
            queueConfig.setAttribute("removable", "false");
            config.addChild(queueConfig);
        }
        // The queue receives its config and directory before super.prepare runs.
        messageQueue.setConfig(queueConfig);
        messageQueue.setDirectory(file);
        return super.prepare(config, file);
    }

    protected boolean prepared()
    {
        // Properties load only when the owner is a GatewayBase. Other owners skip loading and
        // continue.
        if (((getOwner() instanceof GatewayBase))
                && (!loadProperties(((GatewayBase) getOwner()).getSessionProperties())))
        {
            Logger.log("GatewayTransactor.prepared : failed to load properties !",
                    36028798092705792L);
            return false;
        }
        // A queue that fails to start returns false before flux is registered, so a failed prepare
        // leaves nothing registered.
        if (!messageQueue.startup())
        {
            Logger.log("GatewayTransactor(" + getIdentifier() + ").prepared : "
                    + "fail to startup transmit queue !", 36028798092705792L);

            return false;
        }
        Lifecycle.register(flux);
        return super.prepared();
    }

    protected boolean preprocess()
    {
        if (!messageQueue.isRunning())
        {
            Logger.log("GatewayTransactor(" + getIdentifier() + ").preprocess : "
                    + "message queue stopped unexpectedly !", 36028798092705792L);

            return false;
        }
        return super.preprocess();
    }

    protected void preclosed()
    {
        // The superclass closes first, then counters are saved and flux is unregistered.
        super.preclosed();
        SessionProperties sessionProperties;
        if (((getOwner() instanceof GatewayBase))
                && ((sessionProperties = ((GatewayBase) getOwner()).getSessionProperties()) != null))
        {
            saveProperties(sessionProperties);
        }
        Lifecycle.unregister(flux);
    }

    public void fillProperties(Properties properties)
    {
        super.fillProperties(properties);

        // The expired count is shown by print but is not included in these properties.
        properties.put("total count", Integer.toString(counters.getTotal()));
        properties.put("success count", Integer.toString(counters.getSuccess()));
        properties.put("failure count", Integer.toString(counters.getFailure()));
        properties.put("wait count", Integer.toString(counters.getWaiting()));
        properties.put("maximum flux", Integer.toString(flux.getMaximumFlux()));
        properties.put("current flux", Integer.toString(flux.getCurrentFlux()));
    }

    /**
     * Each field is padded with spaces to at least 10 characters, and longer values are not cut.
     * For example, title "transmit" becomes "transmit" plus two spaces, and a total of 1234
     * becomes "T1234" plus five spaces. When a queue exists, its dump follows on a new line.
     */
    public void print(String title, PrintWriter writer)
    {
        String str = title;
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);

        str = "T" + Integer.toString(counters.getTotal());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);

        str = "S" + Integer.toString(counters.getSuccess());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);
        str = "F" + Integer.toString(counters.getFailure());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);
        str = "E" + Integer.toString(counters.getExpired());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);
        str = "W" + Integer.toString(counters.getWaiting());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);
        str = "MF" + Integer.toString(flux.getMaximumFlux());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);
        str = "CF" + Integer.toString(flux.getCurrentFlux());
        while (str.length() < 10)
        {
            str = str + " ";
        }
        writer.print(str);
        if (messageQueue != null)
        {
            writer.println();
            messageQueue.print(writer);
        }
    }
}
