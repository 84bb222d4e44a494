/*
 * Starts queue, index and properties stores from small XML configs in a temporary directory, then
 * checks read order by level, capacity, and what survives a shutdown and a fresh startup over the
 * same home directory. Each test writes its config to q.xml, hands the config and the directory to
 * a session, calls startup, and later calls shutdown. A second session started on the same name
 * and config then reads what the first one left behind. The restart checks therefore depend on
 * shutdown running before the second startup.
 */
package com.zalrelia.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.Timer;
import com.zalrelia.cache.properties.SessionProperties;
import com.zalrelia.config.Config;
import com.zalrelia.core.AddressList;
import com.zalrelia.core.MessageQueue;
import com.zalrelia.core.PacketCache;
import com.zalrelia.core.PacketQueue;
import com.zalrelia.core.Session;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;

/**
 * The queue and index types a gateway uses, loaded from their type strings as the gateways,
 * transactors and sessions load them: read order by level, and what is kept across a restart.
 */
class QueueTypesTest
{
    @TempDir
    Path dir;

    Config config(String xml) throws Exception
    {
        File file = dir.resolve("q.xml").toFile();
        Files.writeString(file.toPath(), xml);
        return Config.load(file);
    }

    /**
     * Sets config and home first, then returns startup's own result, so refusal tests can assert
     * false where start would fail the test.
     */
    boolean started(Session session, String xml) throws Exception
    {
        session.setConfig(config(xml));
        session.setHome(dir.toFile());
        return session.startup();
    }

    <T extends Session> T start(T session, String xml) throws Exception
    {
        assertTrue(started(session, xml), xml);
        return session;
    }

    static Envelope message(String id)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id);
        return envelope;
    }

    /**
     * Null-safe, so an empty read returning null compares as null instead of throwing.
     */
    static String id(Envelope envelope)
    {
        return (envelope != null) ? envelope.getId() : null;
    }

    /** Gateway input and output, PacketGateway receive and transmit. */
    @Test
    void directPriorityReadsTheHighestLevelFirstAndKeepsItsMessagesAcrossARestart() throws Exception
    {
        String xml = "<output type=\"queue.direct.priority\" cache=\"2\" size=\"8192\"/>";
        MessageQueue queue = start(new MessageQueue("g.output"), xml);
        assertTrue(queue.putMessage(message("a"), 0));
        assertTrue(queue.putMessage(message("b"), 9));
        assertTrue(queue.putMessage(message("c"), 0)); // the cache is full: c and d go to the file
        assertTrue(queue.putMessage(message("d"), 0));
        queue.shutdown();

        // A new queue on the same name reads all four back: b first as the only level-9 entry,
        // then the level-0 ones in write order a, c, d. So the two cached messages were saved at
        // shutdown as well.
        queue = start(new MessageQueue("g.output"), xml);
        assertEquals(4, queue.size());
        for (String id : "b a c d".split(" "))
            assertEquals(id, id(queue.getMessage(0)));
        // getMessage(0) returned the level-9 message above, so level 0 reads every level here;
        // once the queue is drained, isReadable is false and a read returns null.
        assertFalse(queue.isReadable(0));
        assertNull(queue.getMessage(0));
        queue.shutdown();
    }

    /** GatewayTransactor's queue: each level is read on its own, in order, also after a restart. */
    @Test
    void directClassifyReadsEachLevelOnItsOwnInOrderAcrossARestart() throws Exception
    {
        String xml = "<queue type=\"queue.direct.classify\" cache=\"2\" size=\"1024\"/>";
        MessageQueue queue = start(new MessageQueue("t.messageQueue"), xml);
        for (String id : "a1 a2 a3 a4".split(" "))
            assertTrue(queue.putMessage(message(id), 3));
        assertTrue(queue.putMessage(message("b1"), 9));
        // Level 4 holds nothing, and with classify the level-9 message does not make a lower level
        // readable.
        assertFalse(queue.isReadable(4));
        assertEquals("a1", id(queue.getMessage(3)), "level 3 is read although level 9 holds one");
        queue.shutdown();

        queue = start(new MessageQueue("t.messageQueue"), xml);
        assertEquals(4, queue.size());
        for (String id : "a2 a3 a4".split(" "))
            assertEquals(id, id(queue.getMessage(3)), "in the order written, cached ones first");
        assertFalse(queue.isReadable(3));
        assertEquals("b1", id(queue.getMessage(9)));
        queue.shutdown();
    }

    /** Session reader and writer: a memory queue bounded by its cache, highest level first. */
    @Test
    void listPriorityIsBoundedByItsCacheAndReadsTheHighestLevelFirst() throws Exception
    {
        String xml = "<queue type=\"queue.list.priority\" cache=\"2\" removable=\"true\"/>";
        PacketQueue queue = start(new PacketQueue("s.PQ"), xml);
        assertTrue(queue.isAvailable());
        // put gives no explicit level while add gives level 7; the sequences 1 and 2 tell the
        // packets apart on take.
        queue.put(new Packet(4, 1));
        queue.add(new Packet(4, 2), 7);
        // Two packets fill the cache of 2, so the queue stops reporting available, and canWrite
        // refuses until a take frees a slot.
        assertFalse(queue.isAvailable());
        assertFalse(queue.canWrite(0));
        // Sequence 2, added at level 7, comes out before sequence 1 even though sequence 1 was put
        // first.
        assertEquals(2, queue.take().sequence);
        assertTrue(queue.canWrite(0));
        assertEquals(1, queue.take().sequence);
        assertFalse(queue.hasPackets());
        queue.shutdown();
    }

    /** PacketGateway's caches and a session's address list. */
    @Test
    void indexMixedTakesEntriesOnceAndKeepsThemAcrossARestartUnlessRemovable() throws Exception
    {
        String xml = "<index type=\"index.mixed\" cache=\"1\" size=\"8192\"/>";
        PacketCache cache = start(new PacketCache("g.transmittedCache"), xml);
        cache.store("k1", message("m1"), null);
        cache.store("k2", message("m2"), null);
        // Only k3 gets a timer, of 1 ms, and the 20 ms sleep lets it run out.
        cache.store("k3", message("m3"), new Timer(1L));
        Thread.sleep(20);
        // Both calls pass -1 as given; k1 and k2 are still stored after them, as the gets below
        // show.
        assertEquals("m3", id(cache.takeExpired(-1L)), "a timer that ran out");
        assertNull(cache.takeExpired(-1L), "no timer, no age: never due");
        assertEquals("m2", id(cache.get("k2")));
        assertNull(cache.get("k2"), "taken out by the first get");
        // k2 is stored again, so both k1 and k2 are present at shutdown and the restart can find
        // them.
        cache.store("k2", message("m2"), null);
        cache.shutdown();

        cache = start(new PacketCache("g.transmittedCache"), xml);
        assertEquals("m1", id(cache.get("k1")));
        assertEquals("m2", id(cache.get("k2")));
        cache.shutdown();

        // The same index type with removable=true loses its entry across a restart, unlike the
        // cache above.
        String removable = "<address type=\"index.mixed\" cache=\"8\" removable=\"true\"/>";
        AddressList addresses = start(new AddressList("s.addresses"), removable);
        addresses.put(7, new Address(), null);
        addresses.shutdown();
        addresses = start(new AddressList("s.addresses"), removable);
        assertNull(addresses.get(7));
        addresses.shutdown();
    }

    /** Gateway and center properties: values written at shutdown are read back by the next load. */
    @Test
    void propertiesMixedAreReadBackAfterARestart() throws Exception
    {
        Config config = config("<properties type=\"properties.mixed\" cache=\"32\"/>");
        SessionProperties properties = SessionProperties.load(config, dir.toFile());
        // Only the first instance is started; after its shutdown, a bare load of a new instance,
        // with no startup call, already returns 42.
        assertTrue(properties.startup());
        properties.setInt("in", 42);
        properties.shutdown();

        assertEquals(42, SessionProperties.load(config, dir.toFile()).getInt("in", 0));
    }

    /** A read of an empty file queue, as a gateway's poll makes, leaves the next message readable. */
    @Test
    void aReadOfAnEmptyFileQueueLosesNoLaterMessage() throws Exception
    {
        for (String type : "file.hash file.hash.classify file.double file.list.classify directory directory.classify".split(" "))
        {
            // Each type becomes its element name with dots turned to hyphens, so file.hash gives a
            // file-hash element of type queue.file.hash under the session name g.file.hash.
            MessageQueue queue = start(new MessageQueue("g." + type), "<" + type.replace('.', '-') + " type=\"queue." + type + "\" size=\"8192\"/>");
            // The first read hits an empty queue; the put after it must still be readable, so an
            // empty read may not leave the queue skipping the next message.
            assertNull(queue.getMessage(0), type);
            assertTrue(queue.putMessage(message("a"), 0), type);
            assertTrue(queue.isReadable(0), type);
            assertEquals("a", id(queue.getMessage(0)), type);
            queue.shutdown();
        }
    }

    @Test
    void anUnknownTypeOrATooSmallFileBlockIsRefused() throws Exception
    {
        assertFalse(started(new MessageQueue("g.input"), "<input type=\"queue.bogus\"/>"));
        // size 128 is refused for queue.direct.priority but accepted for queue.list.priority on
        // the next line, so this lower bound applies only to the file-backed type.
        assertFalse(started(new MessageQueue("g.input"), "<input type=\"queue.direct.priority\" size=\"128\"/>"));
        start(new MessageQueue("g.input"), "<input type=\"queue.list.priority\" size=\"128\"/>").shutdown();
        assertFalse(started(new PacketCache("g.receivedCache"), "<index type=\"index.bogus\"/>"));
        // For properties, an unknown type shows up as load returning null rather than as a failed
        // startup.
        assertNull(SessionProperties.load(config("<properties type=\"properties.bogus\"/>"), dir.toFile()));
    }
}
