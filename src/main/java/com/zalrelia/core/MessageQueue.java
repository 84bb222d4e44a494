package com.zalrelia.core;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;
import com.zalrelia.queue.QueueCache;

import java.io.File;
import java.io.PrintWriter;

/**
 * Message queue of a gateway or transactor: a QueueCache of the configured type (see
 * QueueCache.loadQueueCache) kept under the home directory, read and written by index (0-15),
 * started and stopped with this session.
 */
public final class MessageQueue extends Session
{
    private QueueCache queue;

    public MessageQueue(String name)
    {
        super("queue.message", name);
    }

    public void finalize()
    {
        super.finalize();
        queue = null;
    }

    /**
     * Loads the queue from the config and starts it under this name.
     */
    protected boolean prepare(Config config, File home)
    {
        if ((queue = QueueCache.loadQueueCache(config, home)) == null)
        {
            Logger.log("MessageQueue(" + getName() + ").prepare : fail to load queue !", 36033195065475072L);
            return false;
        }
        queue.setName(getName());
        if (!queue.startup())
        {
            Logger.log("MessageQueue(" + getName() + ").prepare : fail to startup queue !", 36033195065475072L);
            return false;
        }
        return super.prepare(config, home);
    }

    protected boolean preprocess()
    {
        if (!queue.isRunning())
        {
            Logger.log("MessageQueue(" + getName() + ").preprocess : queue stopped unexpectedly !", 36033195065475072L);
            return false;
        }
        return super.preprocess();
    }

    /**
     * Shuts the queue down, which saves what it holds in memory to its file.
     */
    protected void preclosed()
    {
        super.preclosed();
        if (queue != null)
            queue.shutdown();
    }

    public boolean isReadable(int index)
    {
        return queue != null && queue.isSlotFull(index);
    }

    public boolean isWritable(int index)
    {
        return queue != null && queue.isSlotFree(index);
    }

    /**
     * @return the next message of the index, or null when none is queued
     */
    public Envelope getMessage(int index)
    {
        return (Envelope) queue.readSlot(index);
    }

    /**
     * @return false when the queue is not loaded
     */
    public boolean putMessage(Envelope message, int index)
    {
        if (queue == null)
            return false;
        queue.writeSlot(message, index);
        return true;
    }

    public int size()
    {
        return (queue != null) ? queue.size() : 0;
    }

    /**
     * Prints the status row of the queue.
     */
    public void print(PrintWriter writer)
    {
        if (queue != null)
            queue.printStatus("queue", writer);
    }
}
