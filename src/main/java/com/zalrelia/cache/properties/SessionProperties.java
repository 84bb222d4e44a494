package com.zalrelia.cache.properties;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Run-time properties of a center or gateway (type "properties.mixed"): byte values by key, read
 * by load from &lt;directory&gt;/&lt;config name&gt;.dat and written back there at shutdown, so
 * counters and daily records survive a restart.
 */
public final class SessionProperties extends Session
{
    private final Hashtable<String, byte[]> values = new Hashtable<String, byte[]>();
    private final File file;

    private SessionProperties(String type, String name, File file)
    {
        super(type, name);
        this.file = file;
    }

    /**
     * Makes the properties of the config ("type" must be "properties.mixed", the "properties."
     * may be left off) and reads their file under the directory when there is one.
     * @return the properties, or null when the type is not supported or the file is unreadable
     */
    public static SessionProperties load(Config config, File directory)
    {
        String type = config.getString("\\.type", "");
        if (!type.startsWith("properties"))
            type = "properties." + type;
        if (!type.equals("properties.mixed"))
        {
            Logger.log("SessionProperties.load : properties(type=\"" + type + "\") not supported !", 36033195065475072L);
            return null;
        }
        SessionProperties properties = new SessionProperties(type, config.getName(), new File(directory, config.getName() + ".dat"));
        properties.setConfig(config);
        properties.setHome(directory);
        if (properties.file.exists())
        {
            try
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(properties.file)));
                try
                {
                    for (int count = in.readInt(); count > 0; count--)
                    {
                        String key = in.readUTF();
                        byte[] value = new byte[in.readInt()];
                        in.readFully(value);
                        properties.values.put(key, value);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                Logger.log("SessionProperties.load : " + e.getMessage(), 36033195065475072L);
                return null;
            }
        }
        return properties;
    }

    /**
     * Stops the worker, then writes the properties back to their file.
     */
    public void shutdown()
    {
        super.shutdown();
        try
        {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try
            {
                synchronized (values)
                {
                    out.writeInt(values.size());
                    for (Enumeration<String> keys = values.keys(); keys.hasMoreElements(); )
                    {
                        String key = keys.nextElement();
                        byte[] value = values.get(key);
                        out.writeUTF(key);
                        out.writeInt(value.length);
                        out.write(value);
                    }
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            Logger.log("SessionProperties(" + getName() + ").shutdown : " + e.getMessage(), 36033195065475072L);
        }
    }

    /**
     * @return the int stored under the key, or def when there is none
     */
    public int getInt(String key, int def)
    {
        byte[] value = values.get(key);
        return (value != null && value.length == 4) ? ByteBuffer.wrap(value).getInt() : def;
    }

    public void setInt(String key, int value)
    {
        values.put(key, ByteBuffer.allocate(4).putInt(value).array());
    }

    public void putInt(String key, int value)
    {
        setInt(key, value);
    }

    /**
     * @return the bytes stored under the key, or def when there are none
     */
    public byte[] getBytes(String key, byte[] def)
    {
        byte[] value = values.get(key);
        return (value != null) ? value : def;
    }

    public void setBytes(String key, byte[] value)
    {
        values.put(key, value);
    }
}
