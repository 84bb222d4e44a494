package com.zalrelia;

/**
 * A timeout measured from a start instant. A timeout of zero or less never expires (a missing
 * config key gives -1000, i.e. disabled).
 */
public class Timer
{
    private long timeout;
    private long startedAt;

    public Timer()
    {
        this(0L);
    }

    public Timer(long timeout)
    {
        this.timeout = timeout;
        this.startedAt = System.currentTimeMillis();
    }

    /** Starts the period again from now. */
    public synchronized void reset()
    {
        this.startedAt = System.currentTimeMillis();
    }

    public void restart()
    {
        reset();
    }

    /** Starts the period again from the given instant (ms). */
    public synchronized void resetAt(long millis)
    {
        this.startedAt = millis;
    }

    /** Sets the period and starts it from now. */
    public void start(long timeout)
    {
        setTimeout(timeout);
        reset();
    }

    public synchronized boolean isExpired()
    {
        return this.timeout > 0L && System.currentTimeMillis() - this.startedAt >= this.timeout;
    }

    public boolean expired()
    {
        return isExpired();
    }

    public synchronized void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public void setPeriod(long timeout)
    {
        setTimeout(timeout);
    }

    public synchronized long getTimeout()
    {
        return this.timeout;
    }

    /** Pauses the calling thread for the given time (ms). */
    public void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
