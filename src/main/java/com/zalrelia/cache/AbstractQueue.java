/*
 * Base for queue workers that measure traffic with two FluxController counters, one for objects in
 * and one for objects out, and take the queue size as their difference. Subclasses mark each put
 * and take on these counters; resetInput and resetOutput also restart a one-minute timer. When the
 * timer expires, idle runs canIdle once before falling back to the Worker idle. Shutdown stops the
 * worker first, then lets saveObjects persist what is still held, and only then closes both
 * counters. fillProperties turns the counters and fluxes into a readable property set.
 */
package com.zalrelia.cache;

import com.zalrelia.FluxController;
import com.zalrelia.Lifecycle;
import com.zalrelia.Logger;
import com.zalrelia.Timer;
import com.zalrelia.Worker;

import java.util.Properties;

/**
 * AbstractQueue
 */
public abstract class AbstractQueue extends Worker
{//{{{
    /**
     * Counts accepted objects; its count minus output's count gives size and getCounter, e.g. 120
     * in and 100 out gives 20.
     */
    protected FluxController input = new FluxController();
    protected FluxController output = new FluxController();

    /**
     * Read through isRemovable; ParaQueueBase deletes its backing file on shutdown when this is
     * set.
     */
    private boolean removable;

    /**
     * Restarted by resetInput, resetOutput and idle; its expiry is the only thing that makes idle
     * call canIdle.
     */
    private Timer timer;
    
    /**********************************************
     * constructor
     */
    public AbstractQueue(String name)
    //{{{
    {
        setName(name);

        //设置1分钟（60秒）检查一次
        timer = new Timer(60L * 1000); 
    }//}}}

    /**********************************************
     * 析构函数
     */
    public void finalize()
    //{{{
    {
        super.finalize();
        
        // References are dropped after the Worker finalizer; the null checks below skip
        // controllers already released.
        timer = null;

        if (input != null)
        {
            Lifecycle.close(input);
            input = null;
        }
        if (output != null)
        {
            Lifecycle.close(output);
            output = null;
        }
    }//}}}

    /**********************************************
     * get size
     */
    public int size()
    //{{{
    {
        // Same difference as getCounter, cast to int, without taking the lock.
        return (int)(input.getCount() - output.getCount());
    }//}}}

    /**********************************************
     * get capacity
     */
    public int capacity()
    //{{{
    {
        // Zero is reported as "0" by fillProperties. Only a negative capacity is shown as "no
        // limitation".
        return 0;
    }//}}}

    /**********************************************
     * set flux
     */
    public synchronized void setFlux(int flux)
    //{{{
    {
        // One value sets both directions; subclasses that override this may not touch the
        // controllers at all.
        input.setFlux(flux);
        output.setFlux(flux);
    }//}}}

    /**********************************************
     * get counter
     */
    public synchronized long getCounter()
    //{{{
    {
        return (input.getCount() - output.getCount());
    }//}}}

    //
    public final boolean isRemovable(){return removable;}

    public final void setRemovable(boolean removable){this.removable = removable;}

    /**********************************************
     * index input flux
     */
    protected final synchronized void resetInput()
    //{{{
    {
        //记录输入流量
        input.markFlux();

        //重置时钟
        timer.restart();
    }//}}}

    /**********************************************
     * index output flux
     */
    protected final synchronized void resetOutput()
    //{{{
    {
        //记录输出流量
        output.markFlux();

        //重置时钟
        timer.restart();
    }//}}}

    //
    public final synchronized int getInputFlux()
    //{{{
    {
        return input.getFlux();
    }//}}}

    //
    public final synchronized int getOutputFlux()
    //{{{
    {
        return output.getFlux();
    }//}}}

    /**********************************************
     * idle
     */
    protected synchronized boolean idle()
    //{{{
    {
        // The timer restarts before canIdle runs, so a failing check is retried a minute later
        // instead of on every idle call.
        if (timer.isExpired())
        {
            //重置启动
            timer.restart();

            if (!canIdle())
            {
                Logger.log("SimpleCache(" + getName() + ").process : " + "fail to do idle !", 36033195065475072L);
                // On failure the Worker idle is not reached for this call.
                return false;
            }
        }

        return super.idle();
    }//}}}

    /**********************************************
     * can idle
     */
    protected boolean canIdle()
    //{{{
    {
        return true;
    }//}}}

    /**********************************************
     * save objects
     */
    protected int saveObjects()
    //{{{
    {
        // Zero means nothing needed saving; a negative result makes shutdown log a failure.
        return 0;
    }//}}}

    /**********************************************
     * flush
     */
    public boolean flush()
    //{{{
    {
        // Both counters are flushed before the Worker flush result is returned.
        Lifecycle.flush(input);
        Lifecycle.flush(output);

        return super.flush();
    }//}}}

    /**********************************************
     * shutdown
     */
    public void shutdown()
    //{{{
    {
        // The worker is stopped before saving, so no put or take should run while saveObjects
        // drains memory.
        super.shutdown();

        // Only a negative count is treated as failure; a positive count of saved objects passes
        // silently.
        if (saveObjects() < 0)
        {
            Logger.log("SimpleCache(" + getName() + ").shutdown : " + "fail to save objects !", 4507997673881600L);
        }

        // Counters are closed last, after saveObjects may still have marked flux on them.
        Lifecycle.close(input);
        Lifecycle.close(output);
    }//}}}

    //
    public void fillProperties(Properties properties)
    //{{{
    {
        String className = this.getClass().getName();
        // Keeps the simple name, e.g. com.zalrelia.queue.DirectQueue becomes DirectQueue; with no
        // dot, lastIndexOf gives -1 and the whole name stays.
        properties.put("class name", className.substring(className.lastIndexOf('.') + 1));
        properties.put("removable", (removable ? "yes" : "no"));

        int capacity = capacity();
        properties.put("capacity", (capacity < 0) ? "no limitation" : Integer.toString(capacity));
        properties.put("size", Integer.toString(size()));
        // Unlike getCounter, this is the sum of both counts: 120 in and 100 out reports 220.
        properties.put("counter", Long.toString(input.getCount() + output.getCount()));

        // Peak and current flux are reported separately for each direction.
        properties.put("input peak flux", Integer.toString(input.getPeakFlux()));
        properties.put("input flux", Integer.toString(input.getFlux()));
        properties.put("output peak flux", Integer.toString(output.getPeakFlux()));
        properties.put("output flux", Integer.toString(output.getFlux()));
    }//}}}
}//}}}
