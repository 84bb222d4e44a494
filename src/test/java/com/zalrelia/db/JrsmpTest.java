package com.zalrelia.db;

import static com.zalrelia.db.Examples.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.center.AssistantOwner;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.gateway.PacketGateway;

/**
 * JRSMP in conf/examples/jssmp.xml: a message routed into gateway jrsmp is inserted as a row of
 * jrsmp_deliver and acknowledged by the session itself.
 */
class JrsmpTest
{
    @TempDir
    Path dir;

    @Test
    void routedMessageIsInsertedAndAcknowledged() throws Exception
    {
        drop("jssmp_submit", "jssmp_deliver", "jssmp2_submit", "jssmp2_deliver", "jrsmp_deliver");
        AssistantOwner center = start("jssmp.xml", dir);
        assertNotNull(center);
        try
        {
            GatewayBase jrsmp = center.findGateway("jrsmp");
            awaitSessions(center, "jrsmp", 1);
            assertTrue(center.findGateway("sp").inputMessage(message("m1", "10658000", "13800001111", "sink me"), 0));
            await(() -> "13800001111".equals(query("SELECT destinationPeers FROM jrsmp_deliver WHERE content = ?", "sink me".getBytes())));
            // the session's own response counts as the gateway's successful transmission
            await(() -> {
                Properties counters = new Properties();
                ((PacketGateway) jrsmp).getTransmitter().fillProperties(counters);
                return "1".equals(counters.get("success count"));
            });
        }
        finally
        {
            center.shutdown();
        }
    }
}
