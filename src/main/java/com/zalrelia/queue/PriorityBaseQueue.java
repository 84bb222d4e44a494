package com.zalrelia.queue;

/**
 * Base of the priority queues: objects are written by level (0 lowest) and always read from the
 * highest level that holds one, so an object put without a level goes to level 0 and a read of
 * any slot is the next object of the queue.
 */
public abstract class PriorityBaseQueue extends QueueCache
{
    public PriorityBaseQueue(String type)
    {
        super(type);
    }

    public void put(Object obj)
    {
        writeSlot(obj, 0);
    }

    public boolean isSlotFull(int slot)
    {
        return hasFullSlot();
    }

    public Object readSlot(int slot)
    {
        return take();
    }
}
