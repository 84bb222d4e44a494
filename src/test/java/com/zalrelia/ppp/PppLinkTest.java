package com.zalrelia.ppp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.device.nas.AccessServer;
import com.zalrelia.ppp.deamon.DeamonManager;

/**
 * The deamon.ppp assistant of a center started from conf/examples/ppp.xml dialing the stand-in
 * modem to the stand-in access server on 127.0.0.1: the link comes up with the assigned address
 * and answers ICMP echo; CMPP over UDP on the link reaches a peer on 127.0.0.1 and is reached through
 * a forwarded port; a wrong PAP password is refused and the deamon dials again, as it opens the
 * modem again after one that failed to initialize.
 */
class PppLinkTest
{
    static final int ASSIGNED = 0x0A000002, SERVER = 0x0A000001;

    @TempDir
    Path dir;

    /** the UDP port of the ISMG on 127.0.0.1 and the one the server forwards into the link */
    final int ismgPort = Loopback.lowPort(), forwardedPort = Loopback.lowPort();

    /** the example with a free admin port, the server's port as the number and a 1 s redial delay */
    File config(int number) throws Exception
    {
        int admin;
        try (ServerSocket socket = new ServerSocket(0))
        {
            admin = socket.getLocalPort();
        }
        String text = Files.readString(Path.of("conf/examples/ppp.xml")).replace("8068", Integer.toString(admin))
                .replace("<remote>9300</remote>", "<remote>" + number + "</remote>").replace("delay=\"10\"", "delay=\"1\"")
                .replace("9310", Integer.toString(ismgPort)).replace("9311", Integer.toString(forwardedPort)).replace("conf/examples/work/ppp/", dir + "/");
        File file = dir.resolve("ppp.xml").toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void dialsNegotiatesTheAddressAndAnswersEcho() throws Exception
    {
        AccessServer server = new AccessServer(0, "dialer", "secret", ASSIGNED, SERVER);
        server.start();
        Center center = Center.start(config(server.getPort()));
        assertNotNull(center);
        try
        {
            // LCP, PAP and IPCP done: the deamon is registered under the address the server gave
            await(() -> DeamonManager.getBindAddress() != null);
            assertArrayEquals(new byte[] { 10, 0, 0, 2 }, DeamonManager.getBindAddress().getAddress());
            // the server's echo request to 10.0.0.2 came back over the link
            await(() -> server.getReplies() > 0);
            assertEquals(1, server.getCalls());
        }
        finally
        {
            center.shutdown();
            server.close();
        }
        assertNull(DeamonManager.getBindAddress());
    }

    @Test
    void cmppOverUdpOnTheLinkReachesAPeerOfThisMachineAndIsReachedThroughAForwardedPort() throws Exception
    {
        AccessServer server = new AccessServer(0, "dialer", "secret", ASSIGNED, SERVER);
        server.forward(forwardedPort);
        server.start();
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(Loopback.tee(console, log));
        AssistantOwner center = (AssistantOwner) Center.start(config(server.getPort()));
        assertNotNull(center);
        try
        {
            await(() -> DeamonManager.getBindAddress() != null);
            // sp sends from the link to ismg on 127.0.0.1; sp2 on 127.0.0.1 sends to ismg2 on the link
            for (String pair : new String[] { "", "2" })
            {
                GatewayBase ismg = center.findGateway("ismg" + pair), sp = center.findGateway("sp" + pair);
                assertTrue(sp.dispatch(Loopback.message("mt" + pair, "10658000", "13900001111", "to ismg" + pair)));
                await(() -> Loopback.read(dir.resolve("ismg" + pair + ".txt"), StandardCharsets.UTF_8).contains("to ismg" + pair));
                assertTrue(ismg.dispatch(Loopback.message("mo" + pair, "13900002222", "10658000", "to sp" + pair)));
                await(() -> Loopback.read(dir.resolve("sp" + pair + ".txt"), StandardCharsets.UTF_8).contains("to sp" + pair));
            }
            // ismg2's session reads sp2 alone: a CMPP 2.0 SUBMIT from another sender is not taken,
            // the one sp2 sends after it is
            ByteBuffer submit = ByteBuffer.allocate(12 + 139 + 8 + 8).putInt(167).putInt(4).putInt(1);
            submit.put(12 + 8, (byte) 1).put(12 + 9, (byte) 1).put(12 + 116, (byte) 1).put(12 + 117, "13900001111".getBytes()).put(12 + 138, (byte) 8).put(12 + 139, "stranger".getBytes());
            try (DatagramSocket stranger = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
            {
                stranger.send(new DatagramPacket(submit.array(), 167, InetAddress.getLoopbackAddress(), forwardedPort));
            }
            assertTrue(center.findGateway("sp2").dispatch(Loopback.message("mt3", "10658000", "13900001111", "after it")));
            await(() -> Loopback.read(dir.resolve("ismg2.txt"), StandardCharsets.UTF_8).contains("after it"));
            Thread.sleep(1000);
            assertFalse(Loopback.read(dir.resolve("ismg2.txt"), StandardCharsets.UTF_8).contains("stranger"));
            // while its session holds the port, ismg2's accepter does not bind it again
            assertFalse(Loopback.text(log, StandardCharsets.ISO_8859_1).contains("fail to open device(pppdatagram(*:" + forwardedPort + "))"));
        }
        finally
        {
            center.shutdown();
            server.close();
            System.setOut(console);
        }
    }

    @Test
    void wrongPasswordIsRefusedAndRedialed() throws Exception
    {
        AccessServer server = new AccessServer(0, "dialer", "other", ASSIGNED, SERVER);
        server.start();
        Center center = Center.start(config(server.getPort()));
        assertNotNull(center);
        try
        {
            await(() -> server.getRefusals() >= 2);
            assertTrue(server.getCalls() >= 2);
            assertNull(DeamonManager.getBindAddress());
            assertEquals(0, server.getReplies());
        }
        finally
        {
            center.shutdown();
            server.close();
        }
    }

    @Test
    void aModemThatFailsToInitializeIsFreedForTheNextTry() throws Exception
    {
        File file = config(Loopback.freePort());
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("<command>ATE0</command>", "<command>E0</command>"));
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(Loopback.tee(console, log));
        Center center = Center.start(file);
        assertNotNull(center);
        try
        {
            await(() -> log.toString().split("modem answered ERROR to E0", -1).length > 2);
            assertFalse(log.toString().contains("is in use"), log.toString());
        }
        finally
        {
            center.shutdown();
            System.setOut(console);
        }
    }
}
