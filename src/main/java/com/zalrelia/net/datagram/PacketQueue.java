package com.zalrelia.net.datagram;

import java.util.LinkedList;

/**
 * <p>Title: PacketQueue</p>
 * <p>Description: 数据报接收队列: first in, first out; takers wait for an item or for close.</p>
 */
public final class PacketQueue
{
    private final LinkedList items = new LinkedList();
    private boolean closed;

    /**
     * 加入一项; ignored once closed
     * @param item 数据项
     */
    public final synchronized void enqueue(Object item)
    {
        if (!this.closed)
        {
            this.items.addLast(item);
            notifyAll();
        }
    }

    /**
     * 取出最早的一项
     * @param timed 是否限时 (only with a timeout above 0)
     * @param timeout 最长等待(毫秒)
     * @return 数据项, or null after close, on timeout or when interrupted
     */
    public final synchronized Object dequeue(boolean timed, long timeout)
    {
        long deadline = System.currentTimeMillis() + timeout;
        while (this.items.isEmpty() && !this.closed)
        {
            try
            {
                if (timed && timeout > 0)
                {
                    long delay = deadline - System.currentTimeMillis();
                    if (delay <= 0)
                    {
                        return null;
                    }
                    wait(delay);
                }
                else
                {
                    wait();
                }
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return this.items.isEmpty() ? null : this.items.removeFirst();
    }

    /**
     * 关闭队列并唤醒等待者
     */
    public final synchronized void close()
    {
        this.closed = true;
        notifyAll();
    }
}
