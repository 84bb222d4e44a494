/*
 * A queue stored in a multi-level PriorityIndexFile. Each level keeps a read count and a write
 * count in the file, and objects are stored serialized. The constructor restores the input and
 * output counters from the file; shutdown writes them back, closes the file and deletes it when
 * the queue is removable. writeSlot and readSlot move a level's counts forward and wrap them back
 * to 1 at Integer.MAX_VALUE, and readSlot returns null while the two counts are equal. canIdle
 * flushes the file, and printStatus and fillProperties report figures taken from it.
 */
package com.zalrelia.queue;

import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * ParaQueueBase
 */
public class ParaQueueBase extends BaseQueue
{//{{{
    /**
     * Holds the data and the per-level read and write counts; the counters are persisted here
     * between runs.
     */
    private com.zalrelia.storage.file.PriorityIndexFile file;

    /**
     * True from the constructor until setAutoFlush is called; while true, writeSlot and readSlot
     * mark flux themselves.
     */
    private boolean autoFlush;

    /**********************************************
     * constructor
     */
    public ParaQueueBase(File file, int levels)
        throws IOException
    //{{{
    {
        // Public constructor with the default tag; subclasses pass their own tag.
        this("queue.file.list.classify", file, levels);
    }//}}}

    //
    protected ParaQueueBase(String tag, File file, int levels)
        throws IOException
    //{{{
    {
        super(tag);

        setName("ClassifyListFileQueue");

        autoFlush = true;
        
        //先打开LIST FILE
        this.file = new com.zalrelia.storage.file.PriorityIndexFile(file, levels);
        // Counters resume from the values stored in the file at the last shutdown.
        input.setCount((int) this.file.getInputCount());
        output.setCount((int) this.file.getOutputCount());
    }//}}}

    /**********************************************
     * 析构函数
     */
    public void finalize()
    //{{{
    {
        super.finalize();
        
        file = null;
    }//}}}

    //
    protected final void setAutoFlush(boolean autoFlush)
    //{{{
    {
        //参数不起作用，总是关闭
        this.autoFlush = false;
    }//}}}

    //
    public synchronized int size()
    //{{{
    {
        // Size and capacity both come from the file, not from the in-memory counters.
        return file.size();
    }//}}}

    //
    public final synchronized int capacity()
    //{{{
    {
        return file.count();
    }//}}}

    //
    protected int saveObjects()
    //{{{
    {
        // Objects are written to the file as they arrive, so nothing is left to save; the call is
        // only logged.
        Logger.log("ClassifyListFileQueue(" + getName() + ").saveObjects : " + "objects have already been saved !", 4507997673881600L);
        return 0;
    }//}}}

    //
    protected final synchronized boolean canIdle()
    //{{{
    {
        try
        {
            // Runs from the inherited idle each time its timer expires; an exception here makes
            // that idle return false.
            file.flush();

            //继续运行
            return super.canIdle();
        }
        catch(Exception e)
        {
            Logger.log("ClassifyListFileQueue(" + getName() + ").idle : " + e.getMessage(), 36033195065475072L);
            Logger.log("ClassifyListFileQueue(" + getName() + ").idle : " + "unexpected exit !", 36033195065475072L);
            return false;
        }
    }//}}}

    /**********************************************
     * shutdown
     */
    public final void shutdown()
    //{{{
    {
        // The worker stops first, then the counters are written back before the file is closed.
        super.shutdown();

        try
        {
            file.setInputCount(input.getCount());
            file.setOutputCount(output.getCount());

            file.close();
        }
        catch(Exception e)
        {
            Logger.log("ClassifyListFileQueue(" + getName() + ").shutdown : " + e.getMessage(), 36033195065475072L);
            Logger.log("ClassifyListFileQueue(" + getName() + ").shutdown : " + "unexpected exit !", 36033195065475072L);
        }

        // Runs even if closing failed, since the exception above is only logged.
        if (isRemovable())
        {
            File removal = file.getFile();
            if (removal != null)
            {
                // The result of delete is not checked.
                removal.delete();
            }
        }
    }//}}}

    //
    public synchronized int getItemSize(int level)
    //{{{
    {
        return file.getPending(level);
    }//}}}

    /**
     * Delegates to the file's canAdvance check for the level.
     */
    public synchronized boolean isSlotFree(int level)
    //{{{
    {
        return file.canAdvance(level);
    }//}}}

    /**
     * True when the file holds unread data for the level.
     */
    public synchronized boolean isSlotFull(int level)
    //{{{
    {
        return file.hasData(level);
    }//}}}

    public synchronized void writeSlot(Object object, int level)
    //{{{
    {
        try
        {
            // The object is stored before the write count is advanced, so if put throws the count
            // is left unchanged.
            int index = file.getWriteCount(level);
            file.put(level, ObjectSerializer.serialize(object));

            //修改计数器
            index++;
            // Wraps before the int limit: a count of MAX_VALUE - 1 becomes MAX_VALUE and is reset
            // to 1.
            if (index >= Integer.MAX_VALUE){index = 1;}
            file.setWriteCount(level, index);

            if (autoFlush)
            {
                //记录输入流量
                input.markFlux();
            }
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed; callers get no signal that the write was lost.
            Logger.log(e, 36033195065475072L);
            Logger.log("ClassifyListFileQueue(" + getName() + ").write : " + e.getMessage(), 36033195065475072L);
            Logger.log("ClassifyListFileQueue(" + getName() + ").write : " + "unexpected exit !", 36033195065475072L);
        }
    }//}}}

    public synchronized Object readSlot(int level)
    //{{{
    {
        try
        {
            //读指针
            int index = file.getReadCount(level);
            // Equal counts mean nothing is left to read at this level.
            if (index == file.getWriteCount(level))
            {
                return null;
            }
            //日志用键：高32位为优先级，低32位为读指针
            long key = (long)level << 32;
            // For level 3 and read count 5 the key is 0x0000000300000005.
            key += index;
            byte[] bytes = (byte[])file.get(level);

            //修改计数器
            index++;
            if (index >= Integer.MAX_VALUE){index = 1;}
            // The read count advances before the bytes are checked, so an empty record is skipped
            // rather than retried.
            file.setReadCount(level, index);

            if ((bytes == null) || (bytes.length <= 0))
            {
                Logger.log("ClassifyListFileQueue(" + getName() + ").read : " + "fail to get file bytes (key = 0x" + Hex.toHex(key) + ") !", 36033195065475072L);
                return null;
            }

            //输出流量
            if (autoFlush)
            {
                //记录输出流量
                output.markFlux();
            }

            // Flux is marked before deserialization, so a failure here still counts as output.
            return Deserializer.deserialize(bytes);
        }
        catch(Exception e)
        {
            Logger.log(e, 36033195065475072L);
            Logger.log("ClassifyListFileQueue(" + getName() + ").read : " + e.getMessage(), 36033195065475072L);
            Logger.log("ClassifyListFileQueue(" + getName() + ").read : " + "unexpected exit !", 36033195065475072L);
        }

        // On an exception the read count may already have advanced.
        return null;
    }//}}}

    //
    private void printLevels(PrintWriter out)
    //{{{
    {
        // Prints six level counts from getItemSize, so a subclass that overrides it changes the
        // figures shown here.
        out.println();
        out.print("          ");

        for (int i = 0 ; i < 6 ; i++)
        {
            String key = "D";
            switch (i)
            {
            case 0:
                key = "NM";
                break;
            case 1:
                key = "NR";
                break;
            case 2:
                key = "EM";
                break;
            case 3:
                key = "EP";
                break;
            case 4:
                key = "FM";
                break;
            case 5:
                key = "FP";
                break;
            }
            key += Integer.toString(getItemSize(i));

            // Each level column is padded to 10 characters.
            while (key.length() < 10)
            {
                key += " ";
            }
            out.print(key);
        }
    }//}}}

    //
    public final synchronized void printStatus(String type, PrintWriter out)
    //{{{
    {
        //Type
        String label = type;
        // Fixed-width columns: type 10, name 20, four file figures 10 each and the counter 9.
        while (label.length() < 10) 
        {
            label += " ";
        }
        out.print(label);

        //Name
        label = this.getClass().getName();
        label = label.substring(label.lastIndexOf('.') + 1);
        // For example MixedClassifyQueue prints as MixedClassify.
        if (label.endsWith("Queue"))
        {
            label = label.substring(0, label.length() - "Queue".length());
        }

        while (label.length() < 20) 
        {
            label += " ";
        }
        out.print(label);

        //输出Size
        label = "S" + Integer.toString(file.size());
        while (label.length() < 10) 
        {
            label += " ";
        }
        out.print(label);

        //输出Capacity
        label = "C" + Integer.toString(file.count());
        while (label.length() < 10) 
        {
            label += " ";
        }
        out.print(label);

        //输出TotalCount
        label = "#" + Long.toString(file.getTotalCount());
        while (label.length() < 10) 
        {
            label += " ";
        }
        out.print(label);

        //输出FreeCount
        label = "*" + Integer.toString(file.getFreeCount());
        while (label.length() < 10) 
        {
            label += " ";
        }
        out.print(label);

        //输出Counter
        label = Long.toString((input.getCount() + output.getCount()) >> 1);
        while (label.length() < 9) 
        {
            label += " ";
        }
        out.print(label);

        //换行
        out.println();
        // The inherited status follows on a new line, then the level line.
        super.printStatus(type, out);

        //输出优先级
        printLevels(out);
    }//}}}

    //
    public synchronized void fillProperties(Properties properties)
    //{{{
    {
        super.fillProperties(properties);
        // Adds the file's total and free counts to the inherited properties.
        properties.put("total count", Integer.toString(file.getTotalCount()));
        properties.put("free count", Integer.toString(file.getFreeCount()));
    }//}}}
}//}}}
