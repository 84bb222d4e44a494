package com.zalrelia.queue;

/**
 * Base of the queues that keep one list: every slot of the QueueCache calls is that list.
 */
public abstract class AbstractQueue extends QueueCache
{
    public AbstractQueue(String type)
    {
        super(type);
    }

    public boolean isSlotFree(int slot)
    {
        return isEmpty();
    }

    public boolean isSlotFull(int slot)
    {
        return hasFullSlot();
    }

    public void writeSlot(Object obj, int slot)
    {
        put(obj);
    }

    public Object readSlot(int slot)
    {
        return take();
    }
}
