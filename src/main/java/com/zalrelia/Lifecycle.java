/*
 * Keeps a static list of flux controllers and, from the first registration on, flushes each one
 * every second on a single shared daemon timer, so their seconds close even without new events.
 * register and unregister are synchronized on the class; start, stop, close and flush only
 * forward.
 */
package com.zalrelia;

import java.util.Vector;

/**
 * Keeps the registered flux controllers and closes their second once a second on a daemon timer.
 */
public final class Lifecycle
{
    private static final Vector controllers = new Vector();
    private static java.util.Timer ticker;

    public static synchronized void register(FluxController controller)
    {
        // Null and duplicate registrations are ignored, so each controller is flushed once per
        // tick.
        if (controller == null || controllers.contains(controller))
            return;
        controllers.add(controller);
        if (ticker == null)
        {
            ticker = new java.util.Timer("lifecycle", true);
            ticker.schedule(new java.util.TimerTask()
            {
                public void run()
                {
                    // A snapshot, so controllers added or removed meanwhile do not disturb this
                    // pass.
                    Object[] all = controllers.toArray();
                    for (int i = 0; i < all.length; i++)
                        ((FluxController) all[i]).flush();
                }
            }, 1000L, 1000L);
        }
    }

    public static synchronized void unregister(FluxController controller)
    {
        controllers.remove(controller);
    }

    public static void start(FluxController controller)
    {
        register(controller);
    }

    public static void stop(FluxController controller)
    {
        unregister(controller);
    }

    public static void close(FluxController controller)
    {
        unregister(controller);
    }

    public static void flush(FluxController controller)
    {
        if (controller != null)
            controller.flush();
    }
}
