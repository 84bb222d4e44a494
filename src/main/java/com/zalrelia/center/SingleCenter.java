/*
 * Runs exactly one gateway under a center: prepare loads it from a "gateway" config child,
 * prepared starts it, preprocess fails once it stops running, and preclosed shuts it down.
 */
package com.zalrelia.center;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.GatewayBase;

import java.io.File;
import java.io.PrintWriter;

public final class SingleCenter extends DominatorCenter
{
    private GatewayBase gateway ;

    public SingleCenter()
    {
        // Passes a fixed identifier and "this" to the superclass constructor.
        super( "center.dominator.single", "this" ) ;
    }

    public final void finalize()
    {
        super.finalize() ;
        gateway = null ;
    }

    public final GatewayBase getGateway()
    { return this.gateway ;}

    protected final boolean preprocess()
    {
        // gateway is set only by a successful prepare, so calling this before then throws
        // NullPointerException.
        if ( ! gateway.isRunning() )
        {
            Logger.log( "SingleCenter(" + getName() + ").preprocess : gateway is not running !" , 36028798092705792L ) ;
            return false ;
        }

        return super.preprocess() ;
    }

    protected final boolean prepare( Config config , File home )
    {
        // findChild takes a single config child, and no enable or name check is made here.
        Config child = config.findChild( "gateway" ) ;
        if ( child == null )
        {
            Logger.log( "SingleCenter(" + getName() + ").prepare : fail to find config of gateway !" , 36028798092705792L ) ;
            return false ;
        }

        gateway = GatewayBase.load( child , home ) ;
        if ( gateway == null )
        {
            Logger.log( "SingleCenter(" + getName() + ").prepare : fail to load gateway !" , 36028798092705792L ) ;
            return false ;
        }
        gateway.setOwner( this ) ;

        return super.prepare( config , home ) ;
    }

    protected final boolean prepared()
    {
        if ( ! gateway.startup() )
        {
            Logger.log( "SingleCenter(" + getName() + ").prepared : fail to startup gateway !" , 36028798092705792L ) ;
            return false ;
        }

        return super.prepared() ;
    }

    protected final void preclosed()
    {
        super.preclosed() ;

        // The null check covers a prepare that failed before any gateway was loaded.
        if ( gateway != null )
        {
            gateway.shutdown() ;
            Logger.log( "SingleCenter(" + getName() + ").preclosed : gateway has already been shutdown !" , 4503600701112320L ) ;
        }
    }

    public final void printStatus( PrintWriter out )
    {
        // Prints only the gateway's status; super.printStatus is not called, so center-level
        // status is left out.
        if ( gateway != null ) gateway.printStatus( out ) ;
    }
}
