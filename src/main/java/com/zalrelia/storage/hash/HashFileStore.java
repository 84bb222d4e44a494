package com.zalrelia.storage.hash;

import com.zalrelia.storage.TimedEntry;
import com.zalrelia.storage.file.PriorityIndexFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Page file of byte records stored under string keys. A record also holds when it was stored and
 * when it expires (-1 for never); the key index is rebuilt from the pages when the file is opened.
 */
public class HashFileStore extends PriorityIndexFile
{
    private static final int KEYED = 3;

    /** key -> {first page, stored at, expires at} */
    private LinkedHashMap<String, long[]> keys = new LinkedHashMap<String, long[]>();

    public HashFileStore(final File file, final int pageSize) throws IOException {
        super("HashFileStore", file, pageSize);
        for (int page = 0; page < getTotalCount(); page++) {
            if (getKind(page) == KEYED) {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readChain(page)));
                final long created = in.readLong();
                final long expiry = in.readLong();
                keys.put(in.readUTF(), new long[] {page, created, expiry});
            }
        }
    }

    /**
     * Stores the bytes under the key, replacing any record of that key.
     * @param timing when the record was made and its timeout (-1 for none); null for now and none
     */
    public synchronized void put(final String key, final byte[] data, final TimedEntry timing) throws IOException {
        final long[] old = keys.remove(key);
        if (old != null) {
            freeChain((int) old[0]);
            setSize(getSize() - 1);
        }
        final long created = (timing != null) ? timing.getCreatedAt() : System.currentTimeMillis();
        final long expiry = (timing != null && timing.getTimeout() >= 0) ? created + timing.getTimeout() : -1L;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(created);
        out.writeLong(expiry);
        out.writeUTF(key);
        out.write(data);
        out.close();
        keys.put(key, new long[] {writeChain(KEYED, bytes.toByteArray()), created, expiry});
        incrementSize();
    }

    /**
     * Removes the record of the key and returns its bytes; null when there is none.
     */
    public synchronized byte[] get(final String key) throws IOException {
        final long[] record = keys.remove(key);
        if (record == null) {
            return null;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readChain((int) record[0])));
        freeChain((int) record[0]);
        setSize(getSize() - 1);
        in.readLong();
        in.readLong();
        in.readUTF();
        final byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    /**
     * Finds the oldest record that is due: its timeout has passed, or it has none and was stored
     * more than age ms ago (a negative age: never by age).
     * @return its key, or null when none is due
     */
    public synchronized String findExpired(final long age) {
        final long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, long[]>> i = keys.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry<String, long[]> entry = i.next();
            final long[] record = entry.getValue();
            if ((record[2] >= 0) ? record[2] <= now : (age >= 0 && record[1] + age <= now)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
