package com.zalrelia.cache;

import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.Timer;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;
import com.zalrelia.storage.TimedEntry;
import com.zalrelia.storage.hash.HashFileStore;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Index of the type "index.mixed": objects under string keys, each with an optional timer, taken
 * out by get or, once due, by takeExpired. Up to "cache" entries stay in memory, older ones go to a
 * HashFileStore (&lt;home&gt;/&lt;config name&gt;.dat, pages of "size" bytes), and at shutdown the
 * memory entries go there too, so the index survives a restart unless it is "removable".
 */
public class IndexCache extends Session
{
    private HashFileStore store;
    private LinkedHashMap<String, TimedEntry> memory = new LinkedHashMap<String, TimedEntry>();
    private int capacity;
    private boolean removable;

    public IndexCache(String name)
    {
        super("index.mixed", name);
    }

    public void finalize()
    {
        super.finalize();
        store = null;
        memory = null;
    }

    /**
     * Opens the file of the index; "type" must be "index.mixed" (the "index." may be left off).
     */
    protected boolean prepare(Config config, File home)
    {
        String type = config.getString("\\.type", "");
        if (!type.startsWith("index"))
            type = "index." + type;
        if (!type.equals(getType()))
        {
            Logger.log("IndexCache(" + getName() + ").prepare : index(type=\"" + type + "\") not supported !", 36033195065475072L);
            return false;
        }
        int size = config.getInt("\\.size", 8192);
        if (size < 256)
        {
            Logger.log("IndexCache(" + getName() + ").prepare : block size must not be lesser than 256 !", 36033195065475072L);
            return false;
        }
        try
        {
            store = new HashFileStore(new File(home, config.getName() + ".dat"), size);
        }
        catch (Exception e)
        {
            Logger.log("IndexCache(" + getName() + ").prepare : " + e.getMessage(), 36033195065475072L);
            return false;
        }
        capacity = config.getInt("\\.cache", 256);
        removable = config.getBoolean("\\.removable", false);
        return super.prepare(config, home);
    }

    /**
     * Saves the memory entries to the file and closes it; a removable index deletes its file.
     */
    protected synchronized void preclosed()
    {
        super.preclosed();
        if (store == null)
            return;
        try
        {
            for (Iterator<TimedEntry> i = memory.values().iterator(); i.hasNext(); )
            {
                save(i.next());
                i.remove();
            }
            store.close();
        }
        catch (Exception e)
        {
            Logger.log("IndexCache(" + getName() + ").shutdown : " + e.getMessage(), 36033195065475072L);
        }
        if (removable && store.getFile().exists() && !store.getFile().delete())
            Logger.log("IndexCache(" + getName() + ").shutdown : file(" + store.getFile().getName() + ") CANNOT be removed !", 4507997673881600L);
    }

    /**
     * Stores the object under the key, replacing the one stored before.
     * @param timer the entry is due for takeExpired when it expires; null (or a timer that never
     *              expires) leaves that to the age given to takeExpired
     */
    protected synchronized void put(String key, Object object, Timer timer)
    {
        try
        {
            store.get(key);
            memory.remove(key);
            TimedEntry entry = new TimedEntry(key, object);
            entry.setTimeout((timer == null || timer.getTimeout() <= 0) ? -1L : timer.getTimeout());
            memory.put(key, entry);
            // the oldest entries beyond the cache go to the file
            for (Iterator<TimedEntry> i = memory.values().iterator(); capacity >= 0 && memory.size() > capacity; )
            {
                save(i.next());
                i.remove();
            }
        }
        catch (Exception e)
        {
            Logger.log("IndexCache(" + getName() + ").put : " + e.getMessage(), 36033195065475072L);
        }
    }

    /**
     * Takes the object of the key out of the index.
     * @return the object, or null when there is none
     */
    protected synchronized Object get(String key)
    {
        try
        {
            TimedEntry entry = memory.remove(key);
            if (entry != null)
                return entry.getValue();
            byte[] bytes = store.get(key);
            return (bytes != null) ? Deserializer.deserialize(bytes) : null;
        }
        catch (Exception e)
        {
            Logger.log("IndexCache(" + getName() + ").get : " + e.getMessage(), 36033195065475072L);
            return null;
        }
    }

    /**
     * Takes out an entry that is due, the older ones in the file first: its timer expired, or it
     * has none and was stored more than age ms ago (a negative age: never by age).
     * @return the object, or null when none is due
     */
    protected synchronized Object takeExpired(long age)
    {
        String key = (store != null) ? store.findExpired(age) : null;
        if (key != null)
            return get(key);
        for (Iterator<TimedEntry> i = memory.values().iterator(); i.hasNext(); )
        {
            TimedEntry entry = i.next();
            if ((entry.getTimeout() >= 0) ? entry.isExpired() : entry.isOlderThan(age))
            {
                i.remove();
                return entry.getValue();
            }
        }
        return null;
    }

    private void save(TimedEntry entry) throws Exception
    {
        store.put(entry.getKey(), ObjectSerializer.serialize(entry.getValue()), entry);
    }

    /**
     * Prints one row: prefix, entries in memory (M), in the file (S), pages (#) and freed pages (*).
     */
    public synchronized void dump(String prefix, PrintWriter writer)
    {
        String s = prefix;
        while (s.length() < 10)
            s += " ";
        writer.print(s);
        writer.print(pad("M" + memory.size()));
        if (store != null)
        {
            writer.print(pad("S" + store.getSize()));
            writer.print(pad("#" + store.getTotalCount()));
            writer.print(pad("*" + store.getFreedCount()));
        }
        writer.println();
    }

    private static String pad(String s)
    {
        while (s.length() < 10)
            s += " ";
        return s;
    }
}
