package com.zalrelia.core;

import com.zalrelia.config.Config;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Group of components of one owner (assistants, closers, sessions). Its worker looks at one
 * member a pass, in turn; shutdown stops the worker and leaves the members in the list, so a
 * subclass can stop them by index afterwards.
 */
public abstract class ComponentGroup extends Session
{
    private final Vector components = new Vector();
    private int current;

    public ComponentGroup(Session owner)
    {
        super("component.group", null);
        setOwner(owner);
        setInterval(1000L);
    }

    public Config getConfig()
    {
        return (getOwner() != null) ? getOwner().getConfig() : super.getConfig();
    }

    public File getHome()
    {
        return (getOwner() != null) ? getOwner().getHome() : super.getHome();
    }

    public Object getDevice()
    {
        return (getOwner() != null) ? getOwner().getDevice() : super.getDevice();
    }

    public final String getPrefix()
    {
        return getName();
    }

    public final void add(Object component)
    {
        components.add(component);
        if (component instanceof Session && ((Session) component).getOwner() == null)
            ((Session) component).setOwner(getOwner());
    }

    public final void addComponent(Object component) { add(component); }

    public final boolean remove(Object component)
    {
        return components.remove(component);
    }

    public final boolean removeComponent(Object component) { return remove(component); }

    /** The member at an index, or null out of range. */
    public final Object get(int index)
    {
        synchronized (components)
        {
            return (index >= 0 && index < components.size()) ? components.elementAt(index) : null;
        }
    }

    public final Object getComponent(int index) { return get(index); }

    public final Object getCloser(int index) { return get(index); }

    public final int size()
    {
        return components.size();
    }

    public final int getCount() { return size(); }

    /**
     * The member to look at in this pass; each call moves on to the next one.
     */
    public final Object getCurrent()
    {
        synchronized (components)
        {
            if (components.isEmpty())
                return null;
            current = (current + 1) % components.size();
            return components.elementAt(current);
        }
    }

    public final Object getCurrentComponent() { return getCurrent(); }

    public final Object nextComponent() { return getCurrent(); }

    public void print(PrintWriter writer)
    {
        writer.print(getName() + " : " + size() + " component(s)");
    }
}
