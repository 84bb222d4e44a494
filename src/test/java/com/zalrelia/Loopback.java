package com.zalrelia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.packet.Packet;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.smias.SmiasConnection;

/**
 * What the loopback tests share: the console log captured, free ports, waiting for a condition,
 * dump files in the test's folder, messages, the bound sessions of a gateway, a packet's bytes;
 * for SMIAS and MPCP a center started from conf/examples/smias.xml or mpcp.xml with its
 * server-side ("center") and client-side ("sp") gateways, the connect key and the SMIAS framing.
 */
public abstract class Loopback
{
    @TempDir
    protected Path dir;

    protected AssistantOwner center;
    protected GatewayBase server, sp;
    /** The server side's port. */
    protected int port;

    /** The charset the log and the dump files are read in. */
    protected Charset charset = StandardCharsets.ISO_8859_1;

    private PrintStream stdout;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** A console that also copies what is written into copy. */
    public static PrintStream tee(PrintStream console, ByteArrayOutputStream copy)
    {
        return new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                console.write(b);
                synchronized (copy) { copy.write(b); }
            }
        }, true);
    }

    /** What was copied into log so far. */
    public static String text(ByteArrayOutputStream log, Charset charset) { synchronized (log) { return log.toString(charset); } }

    @BeforeEach
    protected void captureLog()
    {
        stdout = System.out;
        System.setOut(tee(stdout, log));
    }

    @AfterEach
    protected void stop()
    {
        if (center != null)
            center.shutdown();
        System.setOut(stdout);
    }

    protected String log() { return text(log, charset); }

    protected boolean found(String regex) { return Pattern.compile(regex).matcher(log()).find(); }

    public static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    /** A free port; below the ephemeral range (see lowPort), so that a connecter never connects to itself on it. */
    public static int freePort() throws Exception { return lowPort(); }

    /** The ports lowPort gave out, none of them twice. */
    private static final java.util.Set<Integer> given = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /** A free port below the ephemeral range, so that no outgoing connection of a center can hold it first; never one given before. */
    public static int lowPort()
    {
        for (java.util.Random random = new java.util.Random();;)
            try (ServerSocket socket = new ServerSocket(20000 + random.nextInt(12000), 50, InetAddress.getLoopbackAddress()))
            {
                if (given.add(socket.getLocalPort()))
                    return socket.getLocalPort();
            }
            catch (IOException used)
            {
            }
    }

    /** The text of an example config with its admin url on a free port. */
    public static String config(String name) throws Exception
    {
        return Files.readString(Path.of("conf/examples", name)).replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + freePort());
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException { await(condition, what, 300); }

    /** Waits up to tries tenths of a second for the condition. */
    public static void await(BooleanSupplier condition, String what, int tries) throws InterruptedException
    {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Starts conf/examples/<example>.xml on free ports with its dumps in dir, after the regex edits given (regex, replacement, ...). */
    protected void start(String example, String... edits) throws Exception
    {
        port = freePort();
        String text = config(example + ".xml").replaceAll("port=\"91\\d\\d\"", "port=\"" + port + "\"").replace("conf/examples/work/" + example + "/", dir + "/");
        for (int i = 0; i < edits.length; i += 2)
            text = text.replaceAll(edits[i], edits[i + 1]);
        File file = dir.resolve(example + ".xml").toFile();
        Files.writeString(file.toPath(), text);
        center = (AssistantOwner) Center.start(file);
        assertNotNull(center);
        server = center.findGateway("center");
        sp = center.findGateway("sp");
    }

    /** The running, bound session of a gateway, or null. */
    public static AuthenticatedSession link(GatewayBase gateway)
    {
        ManagerGateway manager = (ManagerGateway) gateway;
        for (int i = 0; i < manager.getSessionCount(); i++)
        {
            AuthenticatedSession session = manager.getSession(i);
            if (session != null && session.isRunning() && session.isAuthenticated())
                return session;
        }
        return null;
    }

    /** The running, bound sessions of a gateway. */
    public static int links(GatewayBase gateway)
    {
        ManagerGateway manager = (ManagerGateway) gateway;
        int count = 0;
        for (int i = 0; i < manager.getSessionCount(); i++)
        {
            AuthenticatedSession session = manager.getSession(i);
            if (session != null && session.isRunning() && session.isAuthenticated())
                count++;
        }
        return count;
    }

    protected void awaitLink() throws InterruptedException
    {
        await(() -> link(server) != null && link(sp) != null, "sp bound to center");
    }

    /** The first packet the client side ("sp") of the example, started without its server side, sends to port, read through link. */
    protected Packet firstSent(String example, SmiasConnection link) throws Exception
    {
        start(example, "(?s)<gateway name=\"center\".*?</gateway>", "", "<assistant type=\"router.dump\" source=\"center\"[^>]*/>", "");
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
        {
            listener.setSoTimeout(30000);
            try (java.net.Socket socket = listener.accept())
            {
                link.setAdapter(new com.zalrelia.net.socket.SocketConnection(socket));
                return link.read();
            }
        }
    }

    /** The text of a dump file, empty while it does not exist. */
    protected String dump(String name) { return read(dir.resolve(name), charset); }

    /** The text of a file, empty while it does not exist. */
    public static String read(Path file, Charset charset)
    {
        try { return Files.readString(file, charset); }
        catch (IOException ex) { return ""; }
    }

    public static Envelope message(String id, String source, String destination, String text)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id); envelope.setSource(source); envelope.addDestination(destination);
        MessageBuilder body = new MessageBuilder();
        body.setContent(text.getBytes(StandardCharsets.US_ASCII));
        envelope.setBody(body);
        return envelope;
    }

    /**
     * A delivery receipt as the admin page NotifySmsDeliveryReceipt makes it: the handset as its
     * source, the state DELIVRD (the page's DeliveredToTerminal) and the correlator as its message id.
     */
    public static Envelope receipt(String correlator, String address)
    {
        Envelope envelope = new Envelope();
        envelope.setBody(new MessageBuilder());
        envelope.setSource(address);
        envelope.setReport(true);
        envelope.getReportStatus().setStatus("DELIVRD");
        envelope.setMessageId(correlator);
        return envelope;
    }

    /** MD5 of enterprise code, 0, password, 0 and the seed in decimal: the key a connect or bind carries. */
    protected static byte[] key(String enterpriseCode, String password, int seed) throws Exception
    {
        return MessageDigest.getInstance("MD5").digest((enterpriseCode + "\0" + password + "\0" + seed).getBytes(StandardCharsets.US_ASCII));
    }

    /** An adapter writing into out and reading from in, to see a packet's bytes. */
    public static final class Bytes extends Adapter
    {
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();
        public InputStream in;
        public String getRemote() { return "bytes"; }
        public String getProtocol() { return "bytes"; }
        public void close() {}
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
    }

    /**
     * The packet written by writer, its frame checked for Total_Length, Command_Id, Command_Status,
     * Sequence_Id and the body length, then read back by reader into a packet of its class.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Packet> T roundTrip(SmiasConnection writer, SmiasConnection reader, T packet, int bodyLength) throws Exception
    {
        Bytes bytes = new Bytes();
        writer.setAdapter(bytes);
        packet.sequence = 0x01020304;
        writer.write(packet);
        ByteBuffer frame = ByteBuffer.wrap(bytes.out.toByteArray());
        assertEquals(16 + bodyLength, frame.remaining(), packet.getClass().getSimpleName());
        assertArrayEquals(new int[] { 16 + bodyLength, packet.commandId, packet.status, 0x01020304 },
                new int[] { frame.getInt(), frame.getInt(), frame.getInt(), frame.getInt() });
        Bytes back = new Bytes();
        back.in = new ByteArrayInputStream(frame.array());
        reader.setAdapter(back);
        Packet read = reader.read();
        assertEquals(packet.getClass(), read.getClass());
        assertEquals(packet.status + " " + 0x01020304, read.status + " " + read.sequence);
        return (T) read;
    }

    /** The packet written in its queue-saved form and read back into empty. */
    protected static <T extends Packet> T saved(T packet, T empty) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { packet.writeExternal(out); }
        empty.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return empty;
    }
}
