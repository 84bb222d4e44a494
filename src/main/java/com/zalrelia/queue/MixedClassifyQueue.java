/*
 * A sixteen-level queue that puts a pair of memory caches, one for input and one for output, in
 * front of each level of the ParaQueueBase priority file. writeSlot pushes an object into a
 * level's input cache and readSlot pops one from its output cache; idle moves objects between the
 * two for one level per call, picked by index, which process counts down from 16 to 1. An object
 * taken from the input cache goes straight to the output cache when that cache has room and, if
 * checkReadable is set, the file has nothing for that level; otherwise it goes into the file. The
 * output cache is then topped up from the file. Flux is marked here by writeSlot and readSlot
 * because the constructor switches off the file's own flux marking.
 */
package com.zalrelia.queue;

import com.zalrelia.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * 分层队列，通过外设（硬盘）实现分层缓存
 */
public final class MixedClassifyQueue extends ParaQueueBase
{//{{{
    //检查可读
    private boolean checkReadable = true;

    /**
     * Filled by writeSlot and drained one object per idle pass for the current level.
     */
    private com.zalrelia.storage.buffer.ObjectBuffer[] inputCaches;  //各级输入缓存
    /**
     * Filled by idle, either directly or from the file, and popped by readSlot.
     */
    private com.zalrelia.storage.buffer.ObjectBuffer[] outputCaches; //各级输出缓存
    /**
     * One-based level cursor used by idle as index - 1; it stays 0 until the first process call.
     */
    private int index;

    /**********************************************
     * constructor
     */
    public MixedClassifyQueue(File file, int metaMemorySize)
        throws IOException
    //{{{
    {
        // metaMemorySize becomes the level count of the priority file, while the cache arrays
        // below always have 16 entries.
        super("queue.mixed.classify", file, metaMemorySize);

        //传入上级不能自动保存
        setAutoFlush(false);
        setName("ClassifyMixedQueue");

        // Sixteen levels, indexed 0 to 15 here and by getItemSize, writeSlot and readSlot.
        inputCaches = new com.zalrelia.storage.buffer.ObjectBuffer[16];
        for (int i = 0 ; i < 16 ; i++)
        {
            inputCaches[i] = new com.zalrelia.storage.buffer.ObjectBuffer();
        }

        outputCaches = new com.zalrelia.storage.buffer.ObjectBuffer[16];
        for (int i = 0 ; i < 16 ; i++)
        {
            outputCaches[i] = new com.zalrelia.storage.buffer.ObjectBuffer();
        }
    }//}}}

    /**********************************************
     * 析构函数
     */
    public final void finalize()
    //{{{
    {
        super.finalize();
        
        // Each buffer reference is cleared before the arrays are dropped.
        for (int i = 0 ; i < inputCaches.length ; i++)
        {
            inputCaches[i] = null;
        }
        inputCaches = null;

        for (int i = 0 ; i < outputCaches.length ; i++)
        {
            outputCaches[i] = null;
        }
        outputCaches = null;
    }//}}}

    /**********************************************
     * set check readable
     */
    public final void setCheckReadable(boolean checkReadable)
    //{{{
    {
        this.checkReadable = checkReadable;
    }//}}}

    /**********************************************
     * set capacity of the caches of every level; objects beyond it go to the file
     */
    public final synchronized void setCapacity(int capacity)
    //{{{
    {
        // Each of the 32 buffers gets the same capacity, so capacity 100 allows up to 3200 objects
        // in memory.
        for (int i = 0 ; i < 16 ; i++)
        {
            inputCaches[i].setCapacity(capacity);
            outputCaches[i].setCapacity(capacity);
        }
    }//}}}

    /**********************************************
     * get queue current size
     */
    public final synchronized int size()
    //{{{
    {
        // Adds both caches of every level to the file's size.
        int size = 0;
        for (int i = 0 ; i < 16 ; i++)
        {
            size += inputCaches[i].size() + outputCaches[i].size();
        }
        
        return size + super.size();
    }//}}}

    //
    public final synchronized int getItemSize(int level)
    //{{{
    {
        // level must be 0 to 15; the result joins the file's pending count with both cache sizes
        // for that level.
        return super.getItemSize(level) + inputCaches[level].size() + outputCaches[level].size();
    }//}}}

    /**********************************************
     * set flux
     */
    public final synchronized void setFlux(int flux)
    //{{{
    {
        // Trims all 32 buffers; the inherited input and output flux are left unchanged.
        for (int i = 0 ; i < 16 ; i++)
        {
            inputCaches[i].trim(flux);
            outputCaches[i].trim(flux);
        }
    }//}}}

    //
    protected final boolean process()
    //{{{
    {
        // Counts 16, 15, down to 1, then wraps: from 0 or 1 the decrement gives a value at or
        // below 0, which resets to 16.
        index--;

        if (index <= 0)
        {
            index = 16;
        }
        
        return super.process();
    }//}}}

    //
    protected final synchronized boolean idle()
    //{{{
    {
        try
        {
            // Holds super.isSlotFull for this level when the transfer condition below evaluates
            // it, so the refill check can reuse that answer.
            boolean readable = false;

            //从输入缓存取出一个元素
            if (!inputCaches[index - 1].isEmpty())
            {
                // One object per idle call leaves the input cache of the current level.
                Object object = inputCaches[index - 1].pop();
                if (object == null)
                {
                    Logger.log("ClassifyMixedQueue(" + getName() + ").process : " + "fail to get object !", 36033195065475072L);
                    // A null pop ends this pass without the refill step.
                    return true;
                }

                //输出缓存未满且文件中无数据时直接输出，否则写入文件
                if (!outputCaches[index - 1].isFull() && (!checkReadable || (checkReadable && ((readable = super.isSlotFull(index - 1)) == false))))
                {
                    //直接输出
                    outputCaches[index - 1].push(object);
                }
                else
                {
                    // Reached when the output cache is full, or checkReadable is set and the file
                    // already holds data for this level; the file then takes the object if its
                    // slot can advance.
                    if (super.isSlotFree(index - 1))
                    {
                         //保存对象到文件队列中
                         super.writeSlot(object, index - 1);
                    }
                    else
                    {
                        // If the file slot cannot advance, the object goes into the output cache
                        // regardless of isFull and the write is logged.
                        outputCaches[index - 1].push(object);
                        Logger.log("ClassifyMixedQueue(" + getName() + ").process : " + "file is not writable !", 36033195065475072L);
                    }
                }
            }

            //文件中有数据且输出缓存未满时，从文件补充输出缓存
            if ((readable || super.isSlotFull(index - 1)) && !outputCaches[index - 1].isFull())
            {
                // Refills one object from the file; with checkReadable off, readable stays false
                // and isSlotFull is asked here instead.
                Object object = super.readSlot(index - 1);
                if (object != null)
                {
                    //直接输出
                    outputCaches[index - 1].push(object);
                }
                else
                {
                    Logger.log("ClassifyMixedQueue(" + getName() + ").process : " + "fail to load object !", 36033195065475072L);
                }
            }
        }
        catch(Exception e)
        {
            Logger.log(e, 36033195065475072L);
            Logger.log("ClassifyMixedQueue(" + getName() + ").process : " + e.getMessage(), 36033195065475072L);
            Logger.log("ClassifyMixedQueue(" + getName() + ").process : " + "unexpected exit !", 36033195065475072L);
            // Any exception, including an index still 0 before the first process call, makes idle
            // return false.
            return false;
        }
        
        return true;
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
            // Levels are saved from 15 down to 0, and at each level the output cache is emptied
            // before the input cache.
            for (int i = 16 ; i > 0 ; i--)
            {
                while (!outputCaches[i - 1].isEmpty())
                {
                    Object object = outputCaches[i - 1].pop();
                    if (object == null)
                    {
                        Logger.log("ClassifyMixedQueue(" + getName() + ").saveObjects : " + "fail to get object !", 36033195065475072L);
                        continue;
                    }

                    // Uses the file's own slot check, not the cache-based isSlotFree of this
                    // class.
                    if (super.isSlotFree(i - 1))
                    {
                        super.writeSlot(object, i - 1);
                        count++;
                    }
                    else
                    {
                        Logger.log("ClassifyMixedQueue(" + getName() + ").saveObjects : " + "file is not writable !", 36033195065475072L);
                        // The first write the file refuses ends the save; objects already written
                        // stay in the file and the rest stay in memory.
                        return -1;
                    }
                }

                while (!inputCaches[i - 1].isEmpty())
                {
                    Object object = inputCaches[i - 1].pop();
                    if (object == null)
                    {
                        Logger.log("ClassifyMixedQueue(" + getName() + ").saveObjects : " + "fail to get object !", 36033195065475072L);
                        continue;
                    }

                    if (super.isSlotFree(i - 1))
                    {
                        super.writeSlot(object, i - 1);
                        count++;
                    }
                    else
                    {
                        Logger.log("ClassifyMixedQueue(" + getName() + ").saveObjects : " + "file is not writable !", 36033195065475072L);
                        return -1;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.log(e, 36033195065475072L);
            Logger.log("ClassifyMixedQueue(" + getName() + ").saveObjects : " + e.getMessage(), 36033195065475072L);
            Logger.log("ClassifyMixedQueue(" + getName() + ").saveObjects : " + "unexpected exit !", 36033195065475072L);
        }

        // After an exception the count reached so far is returned.
        return count;
    }//}}}

    /**********************************************
     * get cached size
     */
    public final synchronized long getCounter()
    //{{{
    {
        // Marked writeSlot calls minus marked non-null readSlot calls.
        return (input.getCount() - output.getCount());
    }//}}}

    //
    public final synchronized boolean isSlotFree(int level)
    //{{{
    {
        // Reports room in the level's input cache; the file's own free state is checked only by
        // idle and saveObjects.
        if (!inputCaches[level].isFull())
        {
            return true;
        }

        return false;
    }//}}}

    /**********************************************
     * has data
     */
    public final synchronized boolean isSlotFull(int level)
    //{{{
    {
        // Reports data in the level's output cache only; objects still in the file or input cache
        // are not counted.
        if (!outputCaches[level].isEmpty())
        {
            //内存有数据
            return true;
        }

        return false;
    }//}}}

    /**********************************************
     * write object at level
     */
    public final synchronized void writeSlot(Object object, int level)
    //{{{
    {
        //记录输入流量
        input.markFlux();

        //注意：不判断是否已满，假设调用者已经判断
        inputCaches[level].push(object);
    }//}}}

    /**********************************************
     * read if has data at level
     */
    public final synchronized Object readSlot(int level)
    //{{{
    {
        // Output is marked only when an object is returned, so reading an empty level does not
        // count.
        Object object = outputCaches[level].pop();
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

        // Adds 32 entries, an input and an output cache size for each of levels 0 to 15.
        for (int i = 0 ; i < 16 ; i++)
        {
            properties.put("used input cache[" + i + "]", Integer.toString(inputCaches[i].size()));
            properties.put("used output cache[" + i + "]", Integer.toString(outputCaches[i].size()));
        }
        properties.put("cached size", Long.toString(getCounter()));
    }//}}}
}//}}}
