package com.zalrelia.cache;

/**
 * Facts about the queue type strings of QueueCache.loadQueueCache.
 */
public final class QueueTypes
{
    /**
     * True for the types that keep their objects in the pages of one file, whose page size (the
     * "size" setting) must hold at least 256 bytes. Memory and directory types have none.
     */
    public static boolean requiresBlockSize(final String type) {
        return !(type.equals("queue.list") || type.equals("queue.list.double") || type.equals("queue.priority")
                || type.equals("queue.list.priority") || type.equals("queue.classify")
                || type.startsWith("queue.directory"));
    }
}
