package com.zalrelia.db;

import static com.zalrelia.db.Examples.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.session.AuthenticatedSession;

/**
 * conf/examples/jssmp.xml against MariaDB (gateways jssmp and jssmp2): a submit row the application inserts is picked up,
 * dumped and marked with its result; a message routed into the gateway becomes a deliver row.
 * An idle table session stays logged in: it only checks the database (enquire initiative).
 */
class JssmpTest
{
    @TempDir
    Path dir;

    @Test
    void submitRowIsDumpedAndMarkedAndRoutedMessageIsInserted() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(Loopback.tee(stdout, log));
        drop("jssmp_submit", "jssmp_deliver", "jssmp2_submit", "jssmp2_deliver", "jrsmp_deliver");
        AssistantOwner center = start("jssmp.xml", dir);
        assertNotNull(center);
        try
        {
            awaitSessions(center, "jssmp", 2);
            awaitSessions(center, "jssmp2", 2);
            AuthenticatedSession first = Loopback.link(center.findGateway("jssmp"));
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

            // four database checks (10 s apart) later the first session is still the one logged in
            String enquired = "JSMPacketSession(" + first.getName() + ").enquire : enquire connection !";
            Loopback.await(() -> Loopback.count(Loopback.text(log, StandardCharsets.UTF_8), enquired) >= 4, enquired, 600);
            assertSame(first, Loopback.link(center.findGateway("jssmp")));
            assertEquals(1, Loopback.count(dumped(dir, "jssmp.txt"), "hello jssmp"));
        }
        finally
        {
            center.shutdown();
            System.setOut(stdout);
        }
    }
}
