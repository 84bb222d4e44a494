/*
 * A two-tier FIFO queue that keeps objects in an in-memory ObjectBuffer and spills them to the
 * file-backed ListFileQueue it extends. put sends an object to memory unless memory is full, or
 * memory is preferred and the file already holds data, in which case it goes to the file. take
 * moves at most one object from the file into memory and then pops from memory, so callers only
 * ever receive objects from memory. put and take mark the input and output counters, and
 * getCounter takes their difference. At shutdown saveObjects pushes what is left in memory down
 * into the file.
 */
package com.zalrelia.queue;

import com.zalrelia.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * 直接缓存队列，通过外设（硬盘）实现一般缓存
 */
public final class DirectQueue extends ListFileQueue
{//{{{
    /**
     * The front tier: every take pops from here, and its capacity is set separately from the
     * file's through setCapacity.
     */
    private com.zalrelia.storage.buffer.ObjectBuffer memory;

    //优先内存
    private boolean preferMemory = true;

    /**********************************************
     * constructor
     */
    public DirectQueue(File file, int capacity)
        throws IOException
    //{{{
    {
        // The capacity argument goes to the file queue; the memory buffer keeps its default
        // capacity until setCapacity is called.
        super("queue.direct", file, capacity);

        // Synced mode of the file queue is switched off for this queue.
        setSynced(false);

        setName("DirectQueue");

        memory = new com.zalrelia.storage.buffer.ObjectBuffer();
    }//}}}

    /**********************************************
     * DirectQueue析构函数
     */
    public final void finalize()
    //{{{
    {
        super.finalize();
        
        // fillProperties checks this for null because it may run after finalization.
        memory = null;
    }//}}}

    //
    public final void setPreferMemory(boolean preferMemory)
    //{{{
    {
        this.preferMemory = preferMemory;
    }//}}}

    /**********************************************
     * set capacity of the memory buffer; objects beyond it go to the file
     */
    public final synchronized void setCapacity(int capacity)
    //{{{
    {
        // Only the memory tier changes; the file capacity was fixed by the constructor.
        memory.setCapacity(capacity);
    }//}}}

    /**********************************************
     * get queue current size
     */
    public final synchronized int size()
    //{{{
    {
        // Objects in both tiers: e.g. 5 in memory and 40 in the file gives 45.
        return memory.size() + super.size();
    }//}}}

    /**********************************************
     * set flux
     */
    public final synchronized void setFlux(int flux)
    //{{{
    {
        // Replaces the inherited flux setting: the value goes to memory.trim, and neither input
        // nor output flux is changed.
        memory.trim(flux);
    }//}}}

    /**********************************************
     * save objects
     */
    protected final synchronized int saveObjects()
    //{{{
    {
        int count = 0;
        try
        {
            // Drains memory one object at a time into the file until memory is empty or a step
            // fails.
            while (!memory.isEmpty())
            {
                //检查文件是否有空间
                if (!super.isEmpty())
                {
                    Logger.log("DirectQueue(" + getName() + ").saveObjects : " + "file is not writable !", 36033195065475072L);
                    // Stops as soon as super.isEmpty() reports false; objects still in memory stay
                    // there and shutdown logs the failure.
                    return -1;
                }

                Object object = memory.pop();
                if (object == null)
                {
                    Logger.log("DirectQueue(" + getName() + ").saveObjects : " + "fail to get object !", 36033195065475072L);
                    // A null pop is logged and skipped without being counted.
                    continue;
                }

                super.put(object);
                count++;
            }
        }
        catch(Exception e)
        {
            Logger.log(e, 36033195065475072L);
            Logger.log("DirectQueue(" + getName() + ").saveObjects : " + e.getMessage(), 36033195065475072L);
            Logger.log("DirectQueue(" + getName() + ").saveObjects : " + "unexpected exit !", 36033195065475072L);
        }

        // After an exception the count reached so far is returned, so shutdown does not see it as
        // a failure.
        return count;
    }//}}}

    /**********************************************
     * get queue cached size
     */
    public final synchronized long getCounter()
    //{{{
    {
        // Difference of marked input and output, e.g. 50 puts and 48 takes gives 2.
        return (input.getCount() - output.getCount());
    }//}}}

    /**********************************************
     * has data
     */
    public final synchronized boolean hasFullSlot()
    //{{{
    {
        // Memory is checked first, so the file is consulted only when memory is empty.
        if (!memory.isEmpty())
        {
            //内存有数据
            return true;
        }
        return super.hasFullSlot();
    }//}}}

    /**********************************************
     * write object
     */
    public final synchronized void put(Object object)
    //{{{
    {
        //记录输入流量
        input.markFlux();

        //内存已满，或优先内存而文件队列中有数据时，写入文件
        if (memory.isFull() || (preferMemory && preferMemory && super.hasFullSlot()))
        {
            //检查文件是否有空间
            if (!super.isEmpty())
            {
                // When super.isEmpty() is false, the object is pushed into memory regardless of
                // isFull and the write is logged.
                memory.push(object);
                Logger.log("DirectQueue(" + getName() + ").write : " + "file is not writable !", 36033195065475072L);
                return;
            }

            // With preferMemory set, a new object goes here while the file still has data, so it
            // does not land in memory ahead of objects waiting in the file.
            super.put(object);
        }
        else 
        {
            //直接进入内存
            memory.push(object);
        }
    }//}}}

    /**********************************************
     * read object
     */
    public final synchronized Object take()
    //{{{
    {
        //从文件补充内存（如果内存中队列未满且文件队列有数据）
        if (super.hasFullSlot() && !memory.isFull())
        {
            // At most one object per take comes back from the file, and only while memory has
            // room.
            Object object = super.take();
            if (object != null)
            {
                memory.push(object);
            }
            else
            {
                // A null read is logged; the pop below still serves whatever memory holds.
                Logger.log("DirectQueue(" + getName() + ").read : " + "fail to load object !", 36033195065475072L);
            }
        }

        //取缓存元素
        Object object = memory.pop();
        // Output is marked only for a real object, so a take on an empty queue does not count.
        if (object != null)
        {
            //记录输出流量
            output.markFlux();
        }
        
        return object;
    }//}}}

    //
    public final synchronized void fillProperties(Properties properties)
    //{{{
    {
        super.fillProperties(properties);

        // Memory may already be null after finalize.
        if (memory != null)
        {
            properties.put("used output cache", Integer.toString(memory.size()));
        }
        // Shown next to the inherited counter, which is the sum of both counts rather than their
        // difference.
        properties.put("cached size", Long.toString(getCounter()));
    }//}}}
}//}}}
