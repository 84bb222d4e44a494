package com.zalrelia.core;

import com.zalrelia.WorkerThread;
import com.zalrelia.access.AuthorityInfo;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.Authenticator;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Component base of centers, gateways, assistants and transactors: a worker thread with a type,
 * an owner, a config node and a home directory. startup runs prepare(config, home) and
 * prepared(), then the passes; shutdown ends with preclosed().
 */
public abstract class Session extends WorkerThread implements Component
{
    private String type;
    private Session owner;
    private Config config;
    private File home;
    private Object device;

    public Session(String type, String name)
    {
        super(name);
        this.type = type;
    }

    public void finalize()
    {
        super.finalize();
        owner = null;
        config = null;
        home = null;
        device = null;
    }

    public final String getType()
    {
        return type;
    }

    public final void setType(String type)
    {
        this.type = type;
    }

    public final String getClassName()
    {
        return getType();
    }

    public final String getIdentifier()
    {
        return getName();
    }

    public Session getOwner()
    {
        return owner;
    }

    public void setOwner(Session owner)
    {
        this.owner = owner;
    }

    public Config getConfig()
    {
        return config;
    }

    public void setConfig(Config config)
    {
        this.config = config;
    }

    public File getHome()
    {
        return home;
    }

    public void setHome(File home)
    {
        this.home = home;
    }

    public final File getDirectory()
    {
        return getHome();
    }

    public final void setDirectory(File home)
    {
        setHome(home);
    }

    public Object getDevice()
    {
        return device;
    }

    public void setDevice(Object device)
    {
        this.device = device;
    }

    public final void stop()
    {
        shutdown();
    }

    protected final boolean setup()
    {
        return prepare(getConfig(), getHome()) && prepared();
    }

    protected boolean prepare(Config config, File home)
    {
        return true;
    }

    protected boolean postprocess()
    {
        refresh();
        return super.postprocess();
    }

    /**
     * Called once a pass, after process.
     */
    protected void refresh()
    {
    }

    public void fillProperties(Properties properties)
    {
        properties.put("name", String.valueOf(getName()));
        properties.put("type", String.valueOf(type));
        properties.put("status", isRunning() ? "running" : "stopped");
    }

    public void print(PrintWriter writer)
    {
        writer.print(getName());
    }

    /**
     * Finds the profile of a user: a child &lt;user name="..."&gt; of this config or of an owner's,
     * made into an authenticator by this session's createAuthentication.
     * @return the profile, or null when no such user is configured
     */
    public Authenticator getAuthenticator(String user)
    {
        for (Session session = this; session != null; session = session.getOwner())
        {
            Config entry = (session.getConfig() != null) ? session.getConfig().findChild("user", "name", user) : null;
            if (entry != null)
                return createAuthentication(entry);
        }
        return null;
    }

    public final Authenticator findUserProfile(String user)
    {
        return getAuthenticator(user);
    }

    /**
     * The authority of a user: the state of its profile, or null when it has none.
     */
    public AuthorityInfo findAuthority(String user)
    {
        Authenticator profile = getAuthenticator(user);
        return (profile != null) ? new AuthorityInfo(profile) : null;
    }

    /**
     * The own authentication entry: the child &lt;authentication&gt; of this config.
     */
    public Authenticator getAuthentication()
    {
        Config entry = (config != null) ? config.getChild("authentication") : null;
        return (entry != null) ? createAuthentication(entry) : null;
    }

    protected Authenticator createAuthentication(Config config)
    {
        return new Authenticator(config);
    }
}
