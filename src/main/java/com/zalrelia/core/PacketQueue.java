package com.zalrelia.core;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.packet.Packet;
import com.zalrelia.queue.QueueCache;

import java.io.File;
import java.io.PrintWriter;

/**
 * Packet queue of a session or transactor: a QueueCache of the configured type (see
 * QueueCache.loadQueueCache) kept under the home directory, started and stopped with this session.
 */
public final class PacketQueue extends Session
{
    private QueueCache queue;

    public PacketQueue(String name)
    {
        super("queue.packet", name);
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
            Logger.log("PacketQueue(" + getName() + ").prepare : fail to load queue !", 36033195065475072L);
            return false;
        }
        queue.setName(getName());
        if (!queue.startup())
        {
            Logger.log("PacketQueue(" + getName() + ").prepare : fail to startup queue !", 36033195065475072L);
            return false;
        }
        return super.prepare(config, home);
    }

    protected boolean preprocess()
    {
        if (!queue.isRunning())
        {
            Logger.log("PacketQueue(" + getName() + ").preprocess : queue stopped unexpectedly !", 36033195065475072L);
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

    public boolean hasPackets()
    {
        return queue != null && queue.hasFullSlot();
    }

    /**
     * True while a packet can be put without a priority.
     */
    public boolean isAvailable()
    {
        return queue != null && queue.isEmpty();
    }

    public boolean canWrite(int priority)
    {
        return queue != null && queue.isSlotFree(priority);
    }

    public void put(Packet packet)
    {
        queue.put(packet);
    }

    public void add(Packet packet, int priority)
    {
        queue.writeSlot(packet, priority);
    }

    /**
     * @return the next packet, or null when none is queued
     */
    public Packet take()
    {
        return (Packet) queue.take();
    }

    public void printStatus(String prefix, PrintWriter writer)
    {
        if (queue != null)
            queue.printStatus(prefix, writer);
    }
}
