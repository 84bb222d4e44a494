/*
 * Response body for order-relation sync, written under the ns1 prefix; toConfig declares ns1 on
 * this element because the sync envelope's getXml leaves that prefix unbound.
 */
package com.zalrelia.a.c.syncorder;

import com.zalrelia.config.Config;
import com.zalrelia.soap.provision.msmp.ProvisionResponse;

public final class SyncOrderRelationResp extends ProvisionResponse
{
	public SyncOrderRelationResp()
	{
		super("ns1","SyncOrderRelationResp");
    }
    
	public final Config toConfig()
	{
		Config configBase;
        
        configBase = super.toConfig();
		configBase.setAttribute("xmlns:ns1","http://www.chinaunicom.com/MSMP/schemas/");
        
        return configBase;
	}
}
