package com.zalrelia;

/**
 * Worker of the caches and session closers: each pass flushes its counters and checks its idle
 * state after process; close stops it.
 */
public abstract class Worker extends WorkerThread
{
    public Worker()
    {
    }

    protected boolean postprocess()
    {
        return flush() && idle() && super.postprocess();
    }

    protected boolean idle()
    {
        return true;
    }

    public boolean flush()
    {
        return true;
    }

    public void close()
    {
        shutdown();
    }
}
