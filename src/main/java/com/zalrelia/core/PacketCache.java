package com.zalrelia.core;

import com.zalrelia.Hex;
import com.zalrelia.Timer;
import com.zalrelia.cache.IndexCache;
import com.zalrelia.message.Envelope;

/**
 * Messages of a packet gateway kept by key (the hex sequence of the packet that carried them)
 * until their response or report arrives, or until they are due again; an "index.mixed"
 * IndexCache.
 */
public final class PacketCache extends IndexCache
{
    public PacketCache(String name)
    {
        super(name);
    }

    /**
     * @param timer the message is dropped when it expires; null keeps it until it is taken
     */
    public void store(String key, Envelope envelope, Timer timer)
    {
        put(key, envelope, timer);
    }

    /**
     * Takes the message of the key out of the cache; null when there is none.
     */
    public Envelope get(String key)
    {
        return (Envelope) super.get(key);
    }

    /**
     * Takes out a message that is due: its timer expired, or it has none and is older than
     * timeout ms (a negative timeout: never by age); null when none is due.
     */
    public Envelope takeExpired(long timeout)
    {
        return (Envelope) super.takeExpired(timeout);
    }

    /**
     * Takes the message stored under the hex form of the id.
     */
    public Envelope getById(long id)
    {
        return get(Hex.toHex(id));
    }
}
