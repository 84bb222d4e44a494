package com.zalrelia.db;

import static com.zalrelia.db.Examples.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.center.AssistantOwner;

/**
 * conf/examples/jssmp.xml against MariaDB (gateways jssmp and jssmp2): a submit row the application inserts is picked up,
 * dumped and marked with its result; a message routed into the gateway becomes a deliver row.
 */
class JssmpTest
{
    @TempDir
    Path dir;

    @Test
    void submitRowIsDumpedAndMarkedAndRoutedMessageIsInserted() throws Exception
    {
        drop("jssmp_submit", "jssmp_deliver", "jssmp2_submit", "jssmp2_deliver", "jrsmp_deliver");
        AssistantOwner center = start("jssmp.xml", dir);
        assertNotNull(center);
        try
        {
            awaitSessions(center, "jssmp", 2);
            awaitSessions(center, "jssmp2", 2);
            update("INSERT INTO jssmp_submit (sourcePeer, destinationPeers, coding, content) VALUES (?, ?, ?, ?)",
                    "10658000", "13900001111", 0, "hello jssmp".getBytes());
            await(() -> dumped(dir, "jssmp.txt").contains("hello jssmp"));
            await(() -> "0".equals(query("SELECT result FROM jssmp_submit WHERE content = ?", "hello jssmp".getBytes())));
            assertTrue(dumped(dir, "jssmp.txt").contains("13900001111"));

            assertTrue(center.findGateway("sp").inputMessage(message("m1", "10658000", "13900002222", "to the table"), 0));
            await(() -> "13900002222".equals(query("SELECT destinationPeers FROM jssmp_deliver WHERE content = ?", "to the table".getBytes())));

            // jssmp2 keeps the content as text
            update("INSERT INTO jssmp2_submit (sourcePeer, destinationPeers, coding, content) VALUES (?, ?, ?, ?)",
                    "10658000", "13900003333", 0, "hello jssmp2");
            await(() -> dumped(dir, "jssmp2.txt").contains("hello jssmp2"));
            await(() -> "0".equals(query("SELECT result FROM jssmp2_submit WHERE content = ?", "hello jssmp2")));
            assertTrue(center.findGateway("sp").inputMessage(message("m2", "10658000", "13910004444", "text row"), 0));
            await(() -> "13910004444".equals(query("SELECT destinationPeers FROM jssmp2_deliver WHERE content = ?", "text row")));
        }
        finally
        {
            center.shutdown();
        }
    }
}
