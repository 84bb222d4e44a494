package com.zalrelia.queue;

/**
 * Base of the classify queues: each of the 16 levels is a queue of its own. An object put without
 * a level goes to level 0; a read without a level serves the highest level that holds an object.
 */
public abstract class BaseQueue extends QueueCache
{
    public BaseQueue(String type)
    {
        super(type);
    }

    public boolean isEmpty()
    {
        return isSlotFree(0);
    }

    public void put(Object obj)
    {
        writeSlot(obj, 0);
    }

    public synchronized boolean hasFullSlot()
    {
        for (int i = 15; i >= 0; i--)
        {
            if (isSlotFull(i))
            {
                return true;
            }
        }
        return false;
    }

    public synchronized Object take()
    {
        for (int i = 15; i >= 0; i--)
        {
            if (isSlotFull(i))
            {
                return readSlot(i);
            }
        }
        return null;
    }
}
