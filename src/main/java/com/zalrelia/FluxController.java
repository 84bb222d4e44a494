package com.zalrelia;

import java.io.PrintWriter;

/**
 * Counts events: the total, the count of the current second against a limit (0 or less means no
 * limit), and the flux and peak flux of the seconds already closed by flush.
 */
public final class FluxController
{
    private int limit;
    private int count;
    private int current;
    private int flux;
    private int peak;
    private long windowStart = System.currentTimeMillis();

    public FluxController()
    {
        this(-1);
    }

    public FluxController(int limit)
    {
        this.limit = limit;
    }

    public synchronized int getLimit()
    {
        return limit;
    }

    public synchronized void setLimit(int limit)
    {
        this.limit = limit;
    }

    public void setFlux(int limit)
    {
        setLimit(limit);
    }

    /** Total of counted events. */
    public synchronized int getCount()
    {
        return count;
    }

    public synchronized void setCount(int count)
    {
        this.count = count;
    }

    /** Events counted in the current second. */
    public synchronized int getCurrentFlux()
    {
        return current;
    }

    public synchronized int getFlux()
    {
        return flux;
    }

    public synchronized int getPeakFlux()
    {
        return peak;
    }

    public synchronized int getMaximumFlux()
    {
        return limit;
    }

    public void setFluxWindow(int limit)
    {
        setLimit(limit);
    }

    public synchronized boolean isExhausted()
    {
        flush();
        return limit > 0 && current >= limit;
    }

    /**
     * True while a limited window is full (the limit of the current second is reached): the
     * gateway transmitter takes no new message then. Without a limit it is never open.
     */
    public boolean isWindowOpen()
    {
        return isExhausted();
    }

    public synchronized void consume()
    {
        flush();
        count++;
        current++;
    }

    public void markFlux()
    {
        consume();
    }

    public void startWindow()
    {
        consume();
    }

    /**
     * Closes the current second once it has passed.
     */
    public synchronized void flush()
    {
        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000L)
        {
            flux = (now - windowStart < 2000L) ? current : 0;
            if (current > peak)
                peak = current;
            current = 0;
            windowStart = now;
        }
    }

    public synchronized void dump(String prefix, PrintWriter out)
    {
        out.print(prefix + "F" + flux + " " + prefix + "P" + peak + " " + prefix + "L" + limit + " ");
    }
}
