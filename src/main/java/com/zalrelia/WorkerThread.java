package com.zalrelia;

/**
 * Thread base of every component: prepared() runs once, then preprocess, process and postprocess
 * repeat until one of them fails or shutdown is called, and preclosed() runs last, all on the
 * worker's own thread. A pass that set setIdleTime(-1) loops again at once; otherwise the worker
 * sleeps for the interval, or until activate() wakes it.
 */
public abstract class WorkerThread implements Runnable
{
    private String name;
    private int flux = -1;
    private long interval = 100L;
    private int idleTime;

    private Thread thread;
    private Boolean started;
    private volatile boolean running;
    private volatile boolean stopping;

    public WorkerThread()
    {
    }

    public WorkerThread(String name)
    {
        this.name = name;
    }

    public void finalize()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getFlux()
    {
        return flux;
    }

    public void setFlux(int flux)
    {
        this.flux = flux;
    }

    public long getInterval()
    {
        return interval;
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    /**
     * Hint for the current pass: -1 when work is waiting (no sleep), 0 when idle.
     */
    protected final void setIdleTime(int idleTime)
    {
        this.idleTime = idleTime;
    }

    /**
     * Starts the worker and waits until prepared() has answered.
     * @return true when the worker runs
     */
    public boolean startup()
    {
        synchronized (this)
        {
            if (running)
                return true;
            started = null;
            stopping = false;
            thread = new Thread(this, name != null ? name : getClass().getName());
            thread.start();
            while (started == null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return started.booleanValue();
        }
    }

    /**
     * First step on the worker thread; Session runs its prepare(Config, File) here.
     */
    protected boolean setup()
    {
        return prepared();
    }

    public final void run()
    {
        boolean ok = false;
        try
        {
            ok = setup();
        }
        catch (Throwable ex)
        {
            Logger.log("WorkerThread(" + name + ").prepared : " + ex, 0x0080000000000000L);
        }
        synchronized (this)
        {
            running = ok;
            started = Boolean.valueOf(ok);
            notifyAll();
        }
        try
        {
            while (ok && !stopping)
            {
                idleTime = 0;
                ok = preprocess() && process() && postprocess();
                if (ok && idleTime >= 0)
                    pause(interval);
            }
        }
        catch (Throwable ex)
        {
            Logger.log("WorkerThread(" + name + ").process : " + ex, 0x0080000000000000L);
            Logger.logException(ex, 0x0080000000000000L);
        }
        finally
        {
            running = false;
            try
            {
                preclosed();
            }
            catch (Throwable ex)
            {
                Logger.log("WorkerThread(" + name + ").preclosed : " + ex, 0x0080000000000000L);
            }
        }
    }

    private synchronized void pause(long delay)
    {
        if (delay > 0 && !stopping)
        {
            try
            {
                wait(delay);
            }
            catch (InterruptedException ex)
            {
                stopping = true;
            }
        }
    }

    /**
     * Wakes the worker from its idle sleep.
     */
    public synchronized void activate()
    {
        notifyAll();
    }

    public void interrupt()
    {
        activate();
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Stops the loop and, unless called from the worker itself, waits until preclosed() is done.
     */
    public void shutdown()
    {
        Thread worker;
        synchronized (this)
        {
            stopping = true;
            notifyAll();
            worker = thread;
        }
        if (worker != null && worker != Thread.currentThread())
        {
            try
            {
                worker.join();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected boolean prepared()
    {
        return true;
    }

    protected boolean preprocess()
    {
        return true;
    }

    protected boolean process()
    {
        return true;
    }

    protected boolean postprocess()
    {
        return true;
    }

    protected void preclosed()
    {
    }
}
