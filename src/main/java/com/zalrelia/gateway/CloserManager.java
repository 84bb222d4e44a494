/*
 * Keeps a pool of SessionCloser components inside a ComponentGroup, sized by closerCount.
 * startupClosers creates the initial pool. Each process pass inspects one component from
 * nextComponent, removes and closes it if it has stopped, then adds at most one new closer while
 * the group holds fewer than closerCount. shutdownClosers and printClosers walk index positions 0
 * to closerCount-1.
 */
package com.zalrelia.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.core.ComponentGroup;
import com.zalrelia.session.SessionCloser;

import java.io.PrintWriter;

public final class CloserManager extends ComponentGroup
{
    /**
     * Target pool size, read by startupClosers, process, shutdownClosers and printClosers, so set
     * it before startup.
     */
    private int closerCount;

    public CloserManager(ManagerGateway managerGateway)
    {
        super(managerGateway);
    }

    public final int getCloserCount()
    {
        return closerCount;
    }

    public final void setCloserCount(int count)
    {
        closerCount = count;
    }

    private static int randomCloserId()
    {
        // Math.random() lies in [0,1), so the result ranges from 0 to 2147483646 and is never
        // negative.
        return (int) (Math.random() * 2.147483647E9D);
    }

    protected final boolean process()
    {
        SessionCloser closer;
        // Only one component is examined per pass. The cast expects every component in this group
        // to be a SessionCloser.
        if ((closer = (SessionCloser) nextComponent()) != null)
        {
            if (!closer.isRunning())
            {
                // The closer is removed before it is closed, so size() has already dropped when
                // the refill check below runs in the same pass.
                removeComponent(closer);

                Logger.log("CloserManager(" + getName() + ").process : "
                        + "closer(" + closer.getName() + ") has been removed !",
                        4503600701112320L);

                closer.close();

                Logger.log("CloserManager(" + getName() + ").process : "
                        + "closer(" + closer.getName() + ") has been shutdown !",
                        4503600701112320L);
            }
        }
        CloserManager manager;
        // At most one closer is added per pass. For example, closerCount 4 with size 2 needs two
        // passes to refill.
        if ((manager = this).size() < manager.closerCount)
        {
            closer = new SessionCloser();
            closer.setCloserId(randomCloserId());
            closer.setName(getPrefix() + ".closer[" + Hex.toHex(closer.getCloserId()) + "]");

            Logger.log("CloserManager(" + getName() + ").process : "
                    + "closer(" + closer.getName() + ") has been created !",
                    4503600701112320L);

            // A startup failure returns false before the closer is added and before super.process
            // runs.
            if (!closer.startup())
            {
                Logger.log("CloserManager(" + getName() + ").process : "
                        + "fail to startup closer !", 36028798092705792L);

                return false;
            }
            addComponent(closer);
        }
        return super.process();
    }

    public final boolean startupClosers()
    {
        // If a later closer fails to start, the closers already added stay in the group and the
        // method returns false.
        for (int i = 0; i < closerCount; i++)
        {
            SessionCloser closer = new SessionCloser();
            closer.setCloserId(randomCloserId());
            closer.setName(getPrefix() + ".closer["
                    + Hex.toHex(closer.getCloserId()) + "]");
            if (!closer.startup())
            {
                Logger.log("CloserManager(" + getName() + ").startup : "
                        + "fail to startup closer !", 36028798092705792L);

                return false;
            }
            addComponent(closer);
        }
        // The group itself starts only after every closer has started and been added.
        return super.startup();
    }

    public final void shutdownClosers()
    {
        // The group is shut down first, then each closer at positions 0 to closerCount-1 is
        // closed, skipping null entries.
        super.shutdown();
        SessionCloser closer;
        for (int i = 0; i < closerCount; i++)
        {
            if ((closer = (SessionCloser) getComponent(i)) != null)
            {
                closer.close();
            }
        }
    }

    public final void printClosers(PrintWriter writer)
    {
        SessionCloser closer;
        // Prints from the highest index down to 0, with a separator line after each closer.
        for (int i = closerCount; i > 0; i--)
        {
            if ((closer = (SessionCloser) getComponent(i - 1)) != null)
            {
                closer.print(writer);
                writer.println();
                writer.println("-------------------------------------------------------------------------------");
            }
        }
    }
}
