package com.zalrelia.center;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Base of the centers, and the program's start: main reads the XML config named on the command
 * line, makes the center its root type names, starts it and keeps it running until the JVM
 * stops.
 */
public abstract class Center extends Session
{
    private long startTime;

    protected Center(String type, String name)
    {
        super(type, name);
        init(name);
    }

    /**
     * Names the center and restarts its clock.
     */
    public final void init(String name)
    {
        setName(name);
        startTime = System.currentTimeMillis();
    }

    public void addStatus(Properties status)
    {
        fillProperties(status);
        status.put("start time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startTime)));
        status.put("up time", Long.toString((System.currentTimeMillis() - startTime) / 1000L) + " s");
    }

    public void printStatus(PrintWriter out)
    {
        Properties status = new Properties();
        addStatus(status);
        for (Enumeration keys = status.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            out.println(key + " : " + status.get(key));
        }
    }

    /**
     * Writes the current status to center.status in the home directory.
     */
    protected void flush()
    {
        try
        {
            PrintWriter out = new PrintWriter(new FileWriter(new File(getHome(), "center.status")));
            try
            {
                printStatus(out);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception ex)
        {
            Logger.log("Center(" + getName() + ").flush : " + ex.getMessage(), 36028798092705792L);
        }
    }

    /**
     * Makes the center named by the root element's type: center.dominator, center.dominator.single
     * or center.dominator.multi.
     */
    public static Center create(String type)
    {
        if ("center.dominator".equals(type))
            return new DominatorCenter();
        else if ("center.dominator.single".equals(type))
            return new SingleCenter();
        else if ("center.dominator.multi".equals(type))
            return new AssistantOwner();
        return null;
    }

    /**
     * Loads the file, sets name, config and home (the root's home attribute, relative to the
     * file's folder, by default that folder) and starts the center.
     * @return the running center, or null when the start failed
     */
    public static Center start(File file)
    {
        Config config = Config.load(file);
        if (config == null)
        {
            Logger.log("Center.start : fail to read config(" + file + ") !", 36028798092705792L);
            return null;
        }

        String type = config.getString("\\.type", null);
        Center center = create(type);
        if (center == null)
        {
            Logger.log("Center.start : center(" + type + ") is not supported !", 36028798092705792L);
            return null;
        }

        File home = new File(config.getString("\\.home", "."));
        if (!home.isAbsolute())
            home = new File(file.getAbsoluteFile().getParentFile(), home.getPath());
        if (!home.isDirectory() && !home.mkdirs())
        {
            Logger.log("Center.start : fail to create home(" + home + ") !", 36028798092705792L);
            return null;
        }

        center.setName(config.getString("\\.name", center.getName()));
        center.setConfig(config);
        center.setHome(home);
        if (!center.startup())
        {
            Logger.log("Center(" + center.getName() + ").startup : fail to startup center !", 36028798092705792L);
            center.shutdown();
            return null;
        }
        Logger.log("Center(" + center.getName() + ").startup : center was started !", 4503600701112320L);
        return center;
    }

    public static void main(String[] args) throws InterruptedException
    {
        if (args.length != 1)
        {
            System.err.println("usage: java -jar center.jar <config.xml>");
            System.exit(2);
        }

        final Center center = start(new File(args[0]));
        if (center == null)
            System.exit(1);

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                center.shutdown();
                Logger.log("Center(" + center.getName() + ").shutdown : center was shutdown !", 4503600701112320L);
            }
        });

        while (center.isRunning())
            Thread.sleep(500L);

        Logger.log("Center(" + center.getName() + ").process : center stopped !", 36028798092705792L);
        System.exit(1);
    }
}
