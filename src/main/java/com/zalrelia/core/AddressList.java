package com.zalrelia.core;

import com.zalrelia.Hex;
import com.zalrelia.Timer;
import com.zalrelia.cache.IndexCache;
import com.zalrelia.packet.Address;

/**
 * Addresses of the requests an asynchronous session sent, by packet sequence, so that a response
 * gets the address of its request; an "index.mixed" IndexCache.
 */
public final class AddressList extends IndexCache
{
    public AddressList(String name)
    {
        super(name);
    }

    /**
     * @param timer the address is dropped when it expires; null keeps it until it is taken
     */
    public void put(int sequence, Address address, Timer timer)
    {
        put(Hex.toHex(sequence), address, timer);
    }

    /**
     * Takes the address of the sequence out of the list; null when there is none.
     */
    public Address get(int sequence)
    {
        return (Address) get(Hex.toHex(sequence));
    }
}
