/*
 * Holds five counters of a gateway transactor behind this object's lock, so the channels and the
 * gateway can record from separate threads without losing increments.
 */
package com.zalrelia.gateway;

/**
 * Counters of a gateway transactor: messages transmitted (total), succeeded, failed, expired and
 * waiting. The channels and the gateway record into them from their own threads.
 */
final class TransactionCounters
{
    /**
     * Total, success, failure and expired can be reset or restored through their setters; waiting
     * has none, so only recordWaiting changes it.
     */
    private int total;
    private int success;
    private int failure;
    private int expired;
    private int waiting;

    /**
     * Each record method adds one under the lock, so a getter sees every increment made before it.
     */
    synchronized void recordTransmitted()
    {
        total++;
    }

    synchronized void recordSuccess()
    {
        success++;
    }

    synchronized void recordFailure()
    {
        failure++;
    }

    synchronized void recordExpired()
    {
        expired++;
    }

    synchronized void recordWaiting()
    {
        waiting++;
    }

    synchronized int getTotal()
    {
        return total;
    }

    synchronized void setTotal(int total)
    {
        this.total = total;
    }

    synchronized int getSuccess()
    {
        return success;
    }

    synchronized void setSuccess(int success)
    {
        this.success = success;
    }

    synchronized int getFailure()
    {
        return failure;
    }

    synchronized void setFailure(int failure)
    {
        this.failure = failure;
    }

    synchronized int getExpired()
    {
        return expired;
    }

    synchronized void setExpired(int expired)
    {
        this.expired = expired;
    }

    synchronized int getWaiting()
    {
        return waiting;
    }
}
