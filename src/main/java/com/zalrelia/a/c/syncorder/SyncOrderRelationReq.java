/*
 * Request body for order-relation sync, written under the ns1 prefix; toConfig declares ns1 on the
 * element itself because the sync envelope's getXml never binds that prefix.
 */
package com.zalrelia.a.c.syncorder;

import com.zalrelia.config.Config;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;

public final class SyncOrderRelationReq extends ProvisionRequest
{
    public SyncOrderRelationReq()
	{
		super("ns1","SyncOrderRelationReq");
	}
  
    public final Config toConfig()
	{
		Config configBase;
        
		configBase = super.toConfig();
		configBase.setAttribute("xmlns:ns1","http://www.chinaunicom.com/MSMP/schemas/");

		return configBase;    
	}

}
