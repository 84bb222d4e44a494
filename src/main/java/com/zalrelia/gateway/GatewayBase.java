/*
 * Builds gateways from config entries and gives each one two disk-backed message queues and a
 * properties cache. load maps the entry's type through TYPES to a class, makes it reflectively and
 * hands it its config and home folder. prepare then configures the properties and both queues
 * under that home, prepared starts them, preprocess checks they are still running, and shutdown
 * closes them after the superclass. Peers' messages enter through inputMessage and leave through
 * read; routed messages enter through dispatch and leave through pollOutput. inTotal and outTotal
 * count only messages a queue accepted, and the reader and writer flags are only stored and
 * reported in putStatistics.
 */
package com.zalrelia.gateway;

import com.zalrelia.Logger;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.config.Config;
import com.zalrelia.core.MessageQueue;
import com.zalrelia.core.Session;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Base of every gateway. It holds the gateway's input queue (messages from its peers, read by the
 * routers), its output queue (messages routed to it, read by its transmitter assistants) and its
 * properties cache, and load makes a gateway from its config entry.
 */
public abstract class GatewayBase extends Session
{
    /**
     * Gateway type strings and the classes that implement them.
     */
    private static final String[][] TYPES = {
        { "gateway.cmpp", "com.zalrelia.gateway4.CmppGateway" },
        { "gateway.cmpp.asiainfo", "com.zalrelia.gateway4.AsiainfoGateway" },
        { "gateway.cmpp.aspiretech", "com.zalrelia.gateway4.AspiretechGateway" },
        { "gateway.cmpp.bisp", "com.zalrelia.gateway4.BispGateway" },
        { "gateway.cmpp.huawei", "com.zalrelia.gateway4.HuaweiGateway" },
        { "gateway.cmpp.intrinsic", "com.zalrelia.gateway4.IntrinsicGateway" },
        { "gateway.cmpp.ipai", "com.zalrelia.gateway4.IpaiGateway" },
        { "gateway.cmpp.sitech", "com.zalrelia.gateway4.SitechGateway" },
        { "gateway.cmpp.talkweb", "com.zalrelia.gateway4.TalkwebGateway" },
        { "gateway.cmpp.tssx", "com.zalrelia.gateway4.TssxGateway" },
        { "gateway.cmpp.tssx2", "com.zalrelia.gateway4.Tssx2Gateway" },
        { "gateway.cmpp3", "com.zalrelia.gateway4.Cmpp3Gateway" },
        { "gateway.cmpp3.asiainfo", "com.zalrelia.gateway4.Cmpp3AsiainfoGateway" },
        { "gateway.cmpp3.aspiretech", "com.zalrelia.gateway4.Cmpp3AspiretechGateway" },
        { "gateway.cmpp3.huawei", "com.zalrelia.gateway4.Cmpp3HuaweiGateway" },
        { "gateway.cmpp3.tssx", "com.zalrelia.gateway4.Cmpp3TssxGateway" },
        { "gateway.cngp", "com.zalrelia.core.gateway.cngp.CngpGateway" },
        { "gateway.sgip", "com.zalrelia.core.gateway.sgip.SgipGateway" },
        { "gateway.smgp", "com.zalrelia.gateway.smgp.SmgpGateway" },
        { "gateway.smgp3", "com.zalrelia.gateway.smgp.SMGP3Gateway" },
        { "gateway.ssmp", "com.zalrelia.gateway.ssmp.SsmpGateway" },
        { "gateway.ssmp2", "com.zalrelia.gateway.ssmp.Ssmp2Gateway" },
        { "gateway.jsmil", "com.zalrelia.gateway3.JsmilSessionFactory" },
        { "gateway.jsmil2", "com.zalrelia.gateway3.Jsmil2SessionFactory" },
        { "gateway.jsmil3", "com.zalrelia.gateway3.Jsmil3SessionFactory" },
        { "gateway.jssmp", "com.zalrelia.gateway3.JssmpSessionFactory" },
        { "gateway.jssmp2", "com.zalrelia.gateway3.Jssmp2SessionFactory" },
        { "gateway.jssmp.dj", "com.zalrelia.gateway3.JssmpDjSessionFactory" },
        { "gateway.smpp", "com.zalrelia.smpp.SmppGateway" },
        { "gateway.smias", "com.zalrelia.smias2.SmiasGateway" },
        { "gateway.mpcp", "com.zalrelia.c.b.mpcp.MpcpGateway" },
        { "gateway.ftp", "com.zalrelia.c.b.ftp.FtpGateway" },
        { "gateway.ftp.parlay", "com.zalrelia.c.b.ftp.ParlayFtpGateway" },
        { "gateway.hcmpp", "com.zalrelia.gateway2.HcmppGateway" },
        { "gateway.wpp", "com.zalrelia.gateway2.WppGateway" },
        { "gateway.mm7", "com.zalrelia.gateway2.Mm7Gateway" },
        { "gateway.mm7.cuc", "com.zalrelia.gateway2.CucMm7Gateway" },
        { "gateway.mm7.gemini", "com.zalrelia.gateway2.Mm7Gateway2" },
        { "gateway.provision", "com.zalrelia.gateway2.ProvisionGateway2" },
        { "gateway.provision.gemini", "com.zalrelia.gateway2.ProvisionGateway" },
        { "gateway.parlay.csapi", "com.zalrelia.parlay.gateway.SubscriptionAction" },
        { "gateway.parlay.csapi.basic", "com.zalrelia.parlay.gateway.CsapiBasicGateway" },
        { "gateway.parlay.csapi.alt", "com.zalrelia.parlay.gateway.CsapiAltGateway" },
        { "gateway.parlay.ctcc", "com.zalrelia.parlay.gateway.ParlayXGateway" },
        { "gateway.parlay.vac", "com.zalrelia.parlay.gateway.VacGateway" },
        { "gateway.parlay.vac.variant", "com.zalrelia.parlay.gateway.VacVariantGateway" },
    };

    /**
     * The queues are made in the constructor, get their config and directory only in prepareQueue
     * and are started only in prepared; properties stays null until prepare loads it.
     */
    private MessageQueue input;
    private MessageQueue output;
    private SessionProperties properties;

    /**
     * The flags are set from outside through the setters and read only by putStatistics; the
     * totals grow only on successful puts, each under this object's lock.
     */
    private boolean sessionReader, sessionWriter, assistantReader, assistantWriter;
    private int inTotal, outTotal;

    /**
     * The queues are named after the gateway, e.g. gateway "g1" gets "g1.input" and "g1.output",
     * and each records this gateway as its owner.
     */
    public GatewayBase(String type, String name)
    {
        super(type, name);
        input = new MessageQueue(name + ".input");
        input.setOwner(this);
        output = new MessageQueue(name + ".output");
        output.setOwner(this);
    }

    /**
     * Drops the references to the queues and the properties after the superclass finalizer has
     * run.
     */
    public void finalize()
    {
        super.finalize();
        input = null;
        output = null;
        properties = null;
    }

    /**
     * Makes the gateway a config entry names: its type (with or without the "gateway." prefix)
     * picks the class, its name names it, and its home is the folder of that name under home.
     * @return the gateway, or null with the reason logged
     */
    public static GatewayBase load(Config config, File home)
    {
        // Both keys are read relative to the entry itself; a missing key comes back as null and is
        // rejected below.
        String name = config.getString("\\.name", null);
        String type = config.getString("\\.type", null);
        // A blank name such as "  " is refused, while the type is only checked for being empty,
        // not trimmed.
        if (name == null || name.trim().length() <= 0)
        {
            Logger.log("GatewayBase.load : invalid name of gateway !", 36028798092705792L);
            return null;
        }
        if (type == null || type.length() <= 0)
        {
            Logger.log("GatewayBase.load : invalid type of gateway(" + name + ") !", 36028798092705792L);
            return null;
        }
        // Lets config use the short form: "cmpp3" becomes "gateway.cmpp3", which then has to match
        // a TYPES key exactly, case included.
        if (!type.startsWith("gateway."))
            type = "gateway." + type;

        String className = null;
        // The loop has no break, so with duplicate keys the last entry would win; no match leaves
        // className null.
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i][0].equals(type))
                className = TYPES[i][1];
        if (className == null)
        {
            Logger.log("GatewayBase.load : gateway(" + type + ") is not supported !", 36028798092705792L);
            return null;
        }

        File directory = new File(home, name);
        // An existing folder is reused; mkdirs also makes any missing parents of the folder.
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            Logger.log("GatewayBase.load : fail to create directory of gateway(" + name + ") !", 36028798092705792L);
            return null;
        }

        try
        {
            // The class must have a public constructor taking only the name and must be a
            // GatewayBase; a missing class, a missing constructor, a failing constructor or a
            // failed cast all land in the catch below and yield null.
            GatewayBase gateway = (GatewayBase) Class.forName(className).getConstructor(String.class).newInstance(name);
            gateway.setConfig(config);
            gateway.setHome(directory);
            return gateway;
        }
        catch (Throwable ex)
        {
            Logger.log("GatewayBase.load : fail to create gateway(" + type + ") : " + ex, 36028798092705792L);
            return null;
        }
    }

    /**
     * Sets up the properties cache (child "properties", by default properties.mixed) and the
     * input and output queues (children "input" and "output") under the gateway's home.
     */
    protected boolean prepare(Config config, File home)
    {
        Config node;
        // A missing properties child is created with defaults and added to the config itself, so
        // the config afterwards shows what is in use.
        if ((node = config.getChild("properties")) == null)
        {
            node = new Config("properties");
            node.setAttribute("type", "properties.mixed");
            node.setAttribute("cache", "32");
            node.setAttribute("removable", "false");
            config.addChild(node);
        }
        // Loaded before the queues, so a properties failure ends prepare before any queue folder
        // is made; prepared calls properties.startup and relies on this having succeeded.
        if ((properties = SessionProperties.load(node, home)) == null)
        {
            Logger.log("GatewayBase(" + getName() + ").prepare : fail to load properties !", 36028798092705792L);
            return false;
        }
        properties.setName(getName() + ".properties");

        // An absent flux key gives -1, which isFluxControlEnabled and getWindow treat as no flux
        // control.
        setFlux(config.getInt("\\.flux", -1));
        // The short-circuit stops at the first queue that fails, so output is left unconfigured if
        // input fails.
        if (!prepareQueue(input, config, "input", home) || !prepareQueue(output, config, "output", home))
            return false;
        // The superclass is prepared last, only after this gateway's own parts are ready.
        return super.prepare(config, home);
    }

    private boolean prepareQueue(MessageQueue queue, Config config, String name, File home)
    {
        Config node;
        if ((node = config.getChild(name)) == null)
        {
            node = new Config(name);
            node.setAttribute("type", "queue.direct.priority");
            node.setAttribute("cache", "32");
            node.setAttribute("size", "8192");
            config.addChild(node);
        }
        // Unlike load, mkdir makes only this one level, so the home passed in must already exist.
        File directory = new File(home, name);
        if (!directory.isDirectory() && !directory.mkdir())
        {
            Logger.log("GatewayBase(" + getName() + ").prepare : fail to create " + name + " directory !", 36028798092705792L);
            return false;
        }
        queue.setConfig(node);
        queue.setDirectory(directory);
        return true;
    }

    protected boolean prepared()
    {
        // Properties are started before the queues; a failure of either returns false before
        // super.prepared runs.
        if (!properties.startup())
        {
            Logger.log("GatewayBase(" + getName() + ").prepared : fail to startup properties !", 36028798092705792L);
            return false;
        }
        if (!input.startup() || !output.startup())
        {
            Logger.log("GatewayBase(" + getName() + ").prepared : fail to startup queues !", 36028798092705792L);
            return false;
        }
        Logger.log("GatewayBase(" + getName() + ").prepared : gateway was prepared !", 4503600701112320L);
        return super.prepared();
    }

    protected boolean preprocess()
    {
        // Checked on each call, so a queue that stops at runtime makes preprocess fail instead of
        // letting the gateway carry on without it.
        if (!input.isRunning() || !output.isRunning())
        {
            Logger.log("GatewayBase(" + getName() + ").preprocess : queue stopped unexpectedly !", 36028798092705792L);
            return false;
        }
        return super.preprocess();
    }

    /**
     * The queues and the properties are closed after the worker and every part the subclasses
     * stop in preclosed, so what those parts save at their shutdown is written too.
     */
    public void shutdown()
    {
        super.shutdown();
        input.shutdown();
        output.shutdown();
        // properties can still be null when prepare failed before loading it, while the queues
        // exist from the constructor on.
        if (properties != null)
            properties.shutdown();
        Logger.log("GatewayBase(" + getName() + ").shutdown : queues and properties were shutdown !", 4503600701112320L);
    }

    public final boolean isStopped()
    {
        return !isRunning();
    }

    public final SessionProperties getProperties()
    {
        return properties;
    }

    public final SessionProperties getSessionProperties()
    {
        return getProperties();
    }

    public final void setSessionReader(boolean reader)
    {
        sessionReader = reader;
    }

    public final void setSessionWriter(boolean writer)
    {
        sessionWriter = writer;
    }

    public final void setAssistantReader(boolean reader)
    {
        assistantReader = reader;
    }

    public final void setAssistantWriter(boolean writer)
    {
        assistantWriter = writer;
    }

    /** The flux window of the receiver: the gateway's flux setting, 0 or less for none. */
    public final int getWindow()
    {
        return getFlux();
    }

    public final boolean isFluxControlEnabled()
    {
        // Only a positive flux turns control on; 0 and the default -1 both mean none.
        return getFlux() > 0;
    }

    public final int getInTotal()
    {
        return inTotal;
    }

    public final int getOutTotal()
    {
        return outTotal;
    }

    //
    // input queue: messages from the peers, read by the routers
    //

    public final boolean canInput()
    {
        // Writability is checked at priority 0 here, while dispatch checks the envelope's own
        // priority.
        return input.isRunning() && input.isWritable(0);
    }

    /**
     * Synchronized on the gateway, as dispatch is, so both counters are updated under the same
     * lock; inTotal rises only when the queue takes the message, e.g. a refused put returns false
     * and leaves it unchanged.
     */
    public final synchronized boolean inputMessage(Envelope envelope, int priority)
    {
        if (!input.putMessage(envelope, priority))
            return false;
        inTotal++;
        return true;
    }

    public final boolean isReadable()
    {
        return input.isRunning() && input.isReadable(0);
    }

    public final Envelope read()
    {
        return input.getMessage(0);
    }

    //
    // output queue: messages routed to this gateway, read by its transmitter assistants
    //

    public final synchronized boolean dispatch(Envelope envelope)
    {
        // The running and writable checks come before the put, so a stopped or full output queue
        // refuses at once; only an accepted message counts toward outTotal.
        if (!output.isRunning() || !output.isWritable(envelope.getPriority()))
            return false;
        if (!output.putMessage(envelope, envelope.getPriority()))
            return false;
        outTotal++;
        return true;
    }

    public final boolean canOutput()
    {
        return output.isRunning() && output.isWritable(0);
    }

    public final boolean hasOutput()
    {
        return output.isRunning() && output.isReadable(0);
    }

    public final Envelope pollOutput()
    {
        return output.getMessage(0);
    }

    /**
     * The superclass fills its entries first, then the gateway's totals, queue sizes and the four
     * flags as "yes" or "no" are put on top.
     */
    public void putStatistics(Properties statistics)
    {
        fillProperties(statistics);
        statistics.put("in total", Integer.toString(inTotal));
        statistics.put("out total", Integer.toString(outTotal));
        statistics.put("input", Integer.toString(input.size()));
        statistics.put("output", Integer.toString(output.size()));
        statistics.put("session reader", sessionReader ? "yes" : "no");
        statistics.put("session writer", sessionWriter ? "yes" : "no");
        statistics.put("assistant reader", assistantReader ? "yes" : "no");
        statistics.put("assistant writer", assistantWriter ? "yes" : "no");
    }

    public void dump(PrintWriter writer)
    {
        dumpState(writer);
    }

    /**
     * One line with name, type, running state, both totals and both queue sizes; printDetail and
     * printStatus both go through dump, so an override of dump or dumpState changes all three.
     */
    protected void dumpState(PrintWriter writer)
    {
        writer.println("gateway(" + getName() + ") type(" + getType() + ") " + (isRunning() ? "running" : "stopped")
                + " IT : " + inTotal + " OT : " + outTotal + " input : " + input.size() + " output : " + output.size());
    }

    public final void printDetail(PrintWriter writer)
    {
        dump(writer);
    }

    public final void printStatus(PrintWriter writer)
    {
        dump(writer);
    }
}
