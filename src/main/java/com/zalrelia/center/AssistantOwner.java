/*
 * Runs a set of named gateways and an assistant manager under one center, and keeps per-day
 * traffic statistics for each ordered pair of gateway names. prepare builds the gateway list from
 * enabled "gateway" config children and reads the report settings. prepared starts those gateways
 * and then the assistants. preprocess checks that every gateway is running and sums their in and
 * out totals; process uses those totals to decide on a flush, then replaces the assistant manager
 * if it has stopped. Daily statistics live in dayRecords, are read from and written to session
 * properties, and feed the HTML report; preclosed stops the assistants before the gateways.
 */
package com.zalrelia.center;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil2;
import com.zalrelia.config.Config;
import com.zalrelia.assistant.AssistantManager;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.core.ChartRenderer;
import com.zalrelia.core.DayData;
import com.zalrelia.core.DayStats;
import com.zalrelia.gateway.GatewayBase;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Center running several gateways together with an assistant manager.
 */
public final class AssistantOwner extends DominatorCenter
{
    /**
     * Holds GatewayBase instances in load order; names are unique because prepare rejects a
     * duplicate name.
     */
    private Vector gateways ;
    private AssistantManager assistants;

    /**
     * Sum of getInTotal over all gateways, recomputed by each successful preprocess and read by
     * process and printStatus; outTotal works the same way for getOutTotal.
     */
    private int inTotal;
    private int outTotal;

    // number of days kept for the report
    private int days;
    /**
     * Renders the charts of the HTML report; its scale starts at 1000 and prepare may replace it
     * from the report config.
     */
    private ChartRenderer renderer;

    /**
     * Daily statistics, keyed by source gateway name followed by target gateway name.
     */
    private Hashtable dayRecords;

    /**
     * The assistant manager is named from getName() after init, giving "<center name>.assistants";
     * days and scale keep 7 and 1000 until prepare reads the report config.
     */
    public AssistantOwner()
    {
        super() ;
        init( "this" ) ;

        gateways = new Vector();
        dayRecords = new Hashtable();
        days = 7;

        renderer = new ChartRenderer( 1000 );

        assistants = new AssistantManager( this ) ;
        assistants.setName( getName() + "." + "assistants" ) ;
    }

    /**
     * Every field is cleared and nulled here, so methods that touch gateways or dayRecords fail if
     * they are called afterwards.
     */
    public final void finalize()
    {
        super.finalize() ;

        gateways.clear() ;
        gateways = null ;

        dayRecords.clear();
        dayRecords = null;
        renderer = null;
        assistants = null ;
    }

    public final AssistantManager getAssistants()
    { return this.assistants ; }

    public synchronized final int getGatewayCount()
    { return gateways.size() ; }

    /**
     * Returns null instead of throwing for an index outside 0..size-1, and loadProperties skips
     * such a null.
     */
    public synchronized final GatewayBase getGateway( int idx )
    {
        if( idx < 0 || idx >= gateways.size() )
            return null ;
        else
            return ( GatewayBase ) gateways.elementAt( idx ) ;
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match; name must not be
     * null because equals is called on it.
     */
    public synchronized final GatewayBase findGateway( String name )
    {
        for ( int i = 0 ; i < gateways.size() ; i ++ )
        {
            GatewayBase gateway = ( GatewayBase ) gateways.elementAt( i ) ;

            if ( name.equals( gateway.getName() ) )
                return gateway ;
        }

        return null ;
    }

    public synchronized final boolean hasGatewayNamed( String name )
    {
        if ( findGateway( name ) != null )
            return true ;

        return false ;
    }

    /**
     * indexOf compares with equals, so an equal object counts as well as the same instance.
     */
    public synchronized final boolean hasGateway( Object object )
    {
        if ( gateways.indexOf( object ) >= 0 )
            return true ;
        else
            return false ;
    }

    /**
     * Builds a DayStats for every ordered pair of gateways, including a gateway paired with
     * itself, from stored entries keyed "<from><to>.<day number>"; for 3 gateways that is 9 pairs,
     * each reading days entries.
     */
    protected final boolean loadProperties(SessionProperties props)
    {
        // load the stored daily records of every gateway pair
        for( int i = 0; i < getGatewayCount(); i ++ )
        {
            GatewayBase gateway;
            // owner is captured before the inner loop reuses the gateway variable for the target
            // gateway.
            String owner;

            gateway = getGateway(i);
            if( gateway == null )
                continue;

            owner = gateway.getName();
            for( int t = 0; t < getGatewayCount(); t ++ )
            {
                String object;
                DayStats previous;
                int date;
                byte[] data;
                DayData day;

                gateway = getGateway(t);
                if( gateway == null )
                    continue;
                object = gateway.getName();

                previous = new DayStats();
                previous.setFrom(owner);
                previous.setTo(object);
                previous.setDays(days);

                for( int k = 0; k < this.days; k ++ )
                {
                    // Steps back one day of milliseconds per iteration, so with days 7 it reads
                    // today's day number and the six days before it.
                    date = TimeUtil2.toDayNumber( System.currentTimeMillis() - k * 86400000L );
                    data = props.getBytes(owner + object + "." + Integer.toString(date), null);
                    // Only 96-byte entries are accepted; missing or differently sized data is
                    // skipped without error.
                    if( (data != null) && data.length == 96 )
                    {
                        day = new DayData();
                        day.setDate(date);
                        day.setData(data);
                        previous.addRecord(day);
                    }
                }

                // A pair with no stored day is left out, so addRecord creates it later on its
                // first traffic.
                if( !previous.isEmpty() )
                    dayRecords.put(owner + object, previous);
            }
        }

        return super.loadProperties(props);
    }

    /**
     * Writes every recorded day back under the same key format that loadProperties reads, after
     * the superclass has handled its own properties.
     */
    protected final void onPropertiesReady(SessionProperties props)
    {
        super.onPropertiesReady(props);

        Enumeration keys;
        String fileName ;
        DayStats stat;
        Vector allDays;
        byte[] data;
        DayData day;

        keys = dayRecords.keys();
        while(keys.hasMoreElements())
        {
            fileName = (String) keys.nextElement();
            stat = (DayStats) dayRecords.get(fileName);
            allDays = stat.getRecords();
            for ( int i = 0 ; allDays != null && i  < allDays.size() ; i++ )
            {
                day = (DayData) allDays.get(i);
                // Only 96-byte data is written, which matches the size loadProperties accepts.
                if( (day != null) && ((data = day.getData()).length == 96) )
                    props.setBytes( fileName + '.' + Integer.toString(day.getDate()), data );
            }
        }
    }

    /**
     * An invalid name, a duplicate name or a failed load stops prepare with false; gateways added
     * before that point stay in the list.
     */
    protected final boolean prepare( Config config , File home )
    {
        Config child ;
        String gatewayName ;
        GatewayBase gateway ;
        int scale;

        Enumeration children = null ;
        children = config.getChildren( "gateway" ) ;
        while ( children.hasMoreElements() )
        {
            child = ( Config ) children.nextElement() ;

            // Disabled children are skipped before the name check, so they need no name.
            if( ! child.isEnabled( "enable" ) )
                continue ;

            gatewayName = child.getString( "\\.name" , null ) ;
            if ( gatewayName == null || gatewayName.length() <= 0 )
            {
                Logger.log( "MultiCenter(" + getName() + ").prepare : invalid name of gateway !", 36028798092705792L ) ;
                return false ;
            }

            // The check runs against gateways already added in this loop, so a second child with a
            // loaded name makes prepare fail.
            if ( findGateway( gatewayName ) != null )
            {
                Logger.log( "MultiCenter(" + getName() + ").prepare : duplicate name of gateway !" , 36028798092705792L ) ;
                return false ;
            }

            gateway = GatewayBase.load( child , home ) ;
            if ( gateway == null )
            {
                Logger.log( "MultiCenter(" + getName() + ").prepare : fail to load gateway(" + gatewayName + ") !" , 36028798092705792L ) ;
                return false ;
            }

            gateway.setOwner( this ) ;

            Logger.log( "MultiCenter(" + getName() + ").prepare : gateway(" + gatewayName + ") was loaded !" , 4503600701112320L ) ;

            gateways.add( gateway ) ;
        }

        child = config.getChild( "\\mail\\report" );
        if( child != null )
        {
            // days takes the configured value with no range check; scale is applied only inside
            // 1..65535, so a value of 0 or 65536 keeps the previous scale.
            days = child.getInt("\\.days", 7);
            scale = child.getInt("\\.scale", 1000);
            if( (scale > 0) && (scale < 65536) )
                renderer.setScale(scale);
        }
        // Assistants are loaded only after every gateway is in the list.
        if ( !assistants.loadAssistants() )
        {
            Logger.log( "MultiCenter(" + getName() + ").prepare : fail to load assistants !" , 36028798092705792L ) ;
            return false ;
        }

        return super.prepare( config , home ) ;
    }

    /**
     * Starts gateways in list order; the first failure returns false without starting the rest or
     * the assistants.
     */
    protected final boolean prepared()
    {
        GatewayBase gateway ;

        for ( int i = 0 ; i < gateways.size() ; i++ )
        {
            gateway = ( GatewayBase ) gateways.elementAt( i ) ;
            if ( ! gateway.startup() )
            {
                Logger.log( "MultiCenter(" + getName() + ").prepared : fail to startup gateway(" + gateway.getName() + ") !" , 36028798092705792L ) ;
                return false ;
            }
        }

        if ( ! assistants.startupAssistants() )
        {
            Logger.log( "MultiCenter(" + getName() + ").prepared : fail to startup assistant manager !" , 36028798092705792L );
            return false;
        }

        return super.prepared() ;
    }

    protected final boolean preprocess()
    {
        GatewayBase gateway ;

        // Totals are summed into locals and stored only after every gateway has passed the running
        // check, so a failed check leaves the previous totals; the int sums wrap on overflow.
        int it = 0;
        int ot = 0;
        for ( int i = 0 ; i < gateways.size() ; i ++ )
        {
            gateway = ( GatewayBase ) gateways.elementAt( i ) ;
            if ( ! gateway.isRunning() )
            {
                Logger.log( "MultiCenter(" + getName() + ").preprocess : gateway(" + gateway.getName() + ") is not running !" , 36028798092705792L ) ;
                return false ;
            }

            it += gateway.getInTotal();
            ot += gateway.getOutTotal();
        }

        inTotal = it;
        outTotal = ot;

        return super.preprocess() ;
    }

    protected final boolean process()
    {
        // A flush happens only when the last preprocess saw some traffic; when both totals are
        // zero it is skipped.
        if( (inTotal > 0) || (outTotal > 0) )
            flush();

        // A stopped assistant manager is replaced by a new instance, not restarted in place.
        if ( ! assistants.isRunning() )
        {
            if ( ! restartAssistantManager() )
            {
                Logger.log( "MultiCenter(" + getName() + ").process : fail to restart assistant manager !" , 36028798092705792L ) ;
                return false ;
            }
        }

        return super.process() ;
    }

    /**
     * Shuts the assistant manager down and starts a new one.
     * @return true when the new assistant manager is running
     */
    private boolean restartAssistantManager()
    {
        // The old manager is shut down before the field is replaced, and from then on the field
        // refers to the new manager even if its loading or startup fails, in which case the method
        // returns false.
        Logger.log( "MultiCenter(" + getName() + ").restartAssistantManager : begin to restart assistant manager !" , 9007199791611904L ) ;
        assistants.shutdownAssistants() ;
        Logger.log( "MultiCenter(" + getName() + ").restartAssistantManager : assistant manager was shutdown !" , 18014399046352896L ) ;

        assistants = new AssistantManager( this ) ;
        assistants.setName( getName() + "." + "assistants" ) ;

        if ( ! assistants.loadAssistants() )
        {
            Logger.log( "MultiCenter(" + getName() + ").restartAssistantManager : fail to load assistants !" , 36028797555834880L ) ;
            return false ;
        }
        if ( ! assistants.startupAssistants() )
        {
            Logger.log( "MultiCenter(" + getName() + ").restartAssistantManager : fail to startup assistant manager !" , 36028797555834880L ) ;
            return false ;
        }

        Logger.log( "MultiCenter(" + getName() + ").restart : assistant manager startup !" , 4503600164241408L ) ;
        return true ;
    }

    protected final void preclosed()
    {
        // Assistants stop before any gateway is shut down, and the gateways then stop in list
        // order.
        super.preclosed() ;

        if( assistants != null )
            assistants.shutdownAssistants() ;

        GatewayBase gateway ;
        for ( int i = 0 ; i < gateways.size() ; i ++ )
        {
            gateway = ( GatewayBase ) gateways.elementAt( i ) ;
            gateway.shutdown() ;
        }
    }

    /**
     * Builds the HTML report of the recorded daily statistics.
     * @return the report
     */
    public final String getHtmlReport()
    {
        // Each pair's section is its stats HTML, then the renderer header, then a rule; Hashtable
        // enumeration gives no fixed order, and an empty map yields "".
        StringBuffer dailys = new StringBuffer();
        String key;

        Enumeration keys = dayRecords.keys();
        while( keys.hasMoreElements() )
        {
            key = (String)keys.nextElement();
            dailys.append(((DayStats)dayRecords.get(key)).toHtml(renderer));
            dailys.append(renderer.getHeader());
            dailys.append("<hr>\r\n");
        }

        return dailys.toString();
    }

    /**
     * Keys by plain concatenation of from and to, the same key that loadProperties uses; a new
     * pair takes the days value current at that moment.
     */
    public final void addRecord(String from, String to)
    {
        DayStats previous;
        String fileName;

        fileName = from + to;

        previous = (DayStats) dayRecords.get(fileName);
        if( previous == null )
        {
            previous = new DayStats();
            previous.setFrom(from);
            previous.setTo(to);
            previous.setDays(days);
            dayRecords.put(fileName, previous);
        }

        // touch is called for a new entry and for an existing one alike.
        previous.touch();
    }

    public final void addStatus( Properties status )
    {
        super.addStatus( status ) ;

        if ( assistants != null )
        {
            // Active assistants are reported under "accepter count" and inactive ones under
            // "connecter count".
            status.put( "accepter count" , Integer.toString( assistants.countActive() ) ) ;
            status.put( "connecter count" , Integer.toString( assistants.countInactive() ) ) ;
        }
    }

    public synchronized final void printStatus( PrintWriter out )
    {
        super.printStatus( out ) ;

        // Each label is padded with spaces to 10 characters: "IT : 5" is 6 long and gets 4 spaces,
        // while longer values are printed unchanged.
        String display;
        display = "IT : " + inTotal;
        while( display.length() < 10 )
            display += " ";
        out.print( display );
        display = "OT : " + outTotal;
        while( display.length() < 10 )
            display += " ";
        out.println( display );

        if ( assistants != null )
        {
            out.println( "-------------------------------------------------------------------------------" ) ;
            assistants.dumpAssistants( out ) ;
        }

        out.println() ;
        out.println( "-------------------------------------------------------------------------------" ) ;
        GatewayBase gateway ;
        // Gateway details print in list order after the assistant dump.
        for ( int i = 0 ; i < gateways.size() ; i ++ )
        {
            gateway = ( GatewayBase ) gateways.elementAt( i ) ;
            gateway.printDetail( out ) ;
        }
    }
}
