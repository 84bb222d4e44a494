/*
 * Runs the SMPP gateways of the example configuration on loopback and checks them end to end, and
 * checks the PDU codec in memory. Each integration test calls start to copy the example with fresh
 * ports and its own folder, then starts a center and waits until the expected sessions are bound.
 * It then dispatches envelopes and watches dump files, gateway input and the captured System.out
 * text. The captured text is one static buffer for the whole class, so each test searches output
 * that earlier tests also wrote; its patterns name gateways and ids to tell them apart. The codec
 * tests go through over, which frames PDUs to and from plain streams.
 */
package com.zalrelia.smpp;

import static com.zalrelia.Loopback.freePort;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.Hex;
import com.zalrelia.Loopback;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.pdu.*;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.smpp.sm.PduSerializer;

/**
 * gateway.smpp on loopback from conf/examples/smpp.xml: SMSC and ESME sides with transmitter+receiver
 * and transceiver binds, enquire_link, unbind, a refused bind, and the PDU codec with the receipt text.
 */
class SmppTest
{
    /**
     * Shared by every test; start keeps each test's files apart in a subfolder named by the
     * caller.
     */
    @TempDir
    static Path dir;

    /**
     * Never cleared, so it holds the output of every test run so far in this class.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static PrintStream console;

    /** the log (System.out) is kept to be searched, and still shown */
    @BeforeAll
    static void captureLog()
    {
        console = System.out;
        // Each byte goes both to log and to the real console. Autoflush is on, so println output
        // reaches log at once, and the tests poll this text to see what the sessions did.
        System.setOut(new PrintStream(new OutputStream()
        {
            public synchronized void write(int b) { log.write(b); console.write(b); }
            public synchronized void write(byte[] b, int off, int len) { log.write(b, off, len); console.write(b, off, len); }
        }, true));
    }

    @AfterAll
    static void restoreLog() { System.setOut(console); }

    /**
     * ISO-8859-1 maps every byte to one char, so any output decodes without error; the lock on log
     * keeps a write from landing in the middle of the copy.
     */
    static String logged() { synchronized (log) { return log.toString(StandardCharsets.ISO_8859_1); } }

    /**
     * Set by each call to start; the refused-bind test connects to smscPort directly.
     */
    static int smscPort, smsc2Port;

    /** the example with free ports, its files under dir/name, and edit applied first */
    static AssistantOwner start(String name, UnaryOperator<String> edit) throws Exception
    {
        smscPort = freePort();
        smsc2Port = freePort();
        // The edit runs on the example as written, so it must match the original ports 2775, 2776
        // and 8086 and the original work path. Only after the edit do those ports become free ones
        // and the work path become dir/name.
        String text = edit.apply(Files.readString(Path.of("conf/examples/smpp.xml")))
                .replace("2775", Integer.toString(smscPort)).replace("2776", Integer.toString(smsc2Port))
                .replace("8086", Integer.toString(freePort())).replace("conf/examples/work/", dir.resolve(name) + "/");
        // The folder must exist before the file is written; the dump files named in the config are
        // written here too.
        Files.createDirectories(dir.resolve(name));
        File file = Files.writeString(dir.resolve(name).resolve("smpp.xml"), text).toFile();
        // A null result from Center.start fails the test here rather than later.
        AssistantOwner center = (AssistantOwner) Center.start(file);
        assertNotNull(center);
        return center;
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 300 times at 100 ms, about 30 s, and stops as soon as the condition holds;
        // the last check is asserted, so a condition never met fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static AuthenticatedSession session(ManagerGateway gateway, String type)
    {
        // Returns the first running session whose type equals type, or null if there is none;
        // stopped sessions are skipped, so a closed link counts as unbound.
        for (int i = 0; i < gateway.getSessionCount(); i++)
        {
            AuthenticatedSession session = gateway.getSession(i);
            if (session != null && session.isRunning() && type.equals(session.getType()))
                return session;
        }
        return null;
    }

    /**
     * type is passed without its prefix, e.g. "client.transmitter" looks for
     * "session.client.transmitter".
     */
    static boolean bound(AssistantOwner center, String gateway, String type) { return session((ManagerGateway) center.findGateway(gateway), "session." + type) != null; }

    static Envelope message(String id, String source, String destination, String text)
    {
        // Builds an envelope with one destination and an ASCII body; the report flags are left for
        // the caller.
        Envelope envelope = new Envelope();
        envelope.setId(id);
        envelope.setSourceAddress(source);
        envelope.addDestination(destination);
        envelope.setBody(new MessageBuilder());
        envelope.getBody().setContent(text.getBytes(StandardCharsets.US_ASCII));
        return envelope;
    }

    @Test
    void submitIsAnsweredWithAnIdDumpedAndItsReceiptComesBackOverBothKindsOfBind() throws Exception
    {
        // the ESME sides keep what arrives in their input, to be read here
        AssistantOwner center = start("messages", t -> t.replaceAll("<assistant type=\"router.dump\" source=\"esme2?\"[^>]*/>", ""));
        try
        {
            // Both pairs must be bound: esme/smsc with separate transmitter and receiver binds,
            // and esme2/smsc2 with one transceiver each.
            await(() -> bound(center, "esme", "client.transmitter") && bound(center, "esme", "client.receiver") && bound(center, "esme2", "client.transceiver")
                    && bound(center, "smsc", "server.transmitter") && bound(center, "smsc", "server.receiver") && bound(center, "smsc2", "server.transceiver"));
            for (String[] pair : new String[][] { { "esme", "smsc" }, { "esme2", "smsc2" } })
            {
                ManagerGateway esme = (ManagerGateway) center.findGateway(pair[0]);
                ManagerGateway smsc = (ManagerGateway) center.findGateway(pair[1]);
                Envelope submit = message("m-" + pair[0], "10658000", "13900001111", "hello " + pair[0]);
                submit.setNeedReport(true);
                assertTrue(esme.dispatch(submit));

                // The SMSC side still dumps into its own file, e.g. smsc.txt for the first pair,
                // and the id it assigned is read back from there.
                File dump = dir.resolve("messages").resolve(pair[1] + ".txt").toFile();
                await(() -> dump.length() > 0);
                String dumped = Files.readString(dump.toPath(), StandardCharsets.ISO_8859_1);
                assertTrue(dumped.contains("hello " + pair[0]) && dumped.contains("13900001111"), dumped);
                int at = dumped.indexOf("message id = ");
                // "message id = " is 13 characters, so at + 13 is where the id starts, and the id
                // runs to the end of that line; e.g. "message id = 1CFA0001\n" gives 1CFA0001.
                String id = dumped.substring(at + 13, dumped.indexOf('\n', at)).trim();
                assertTrue(id.matches("[0-9A-F]{8}"), dumped);

                // the SMSC's receipt names that id; stat and err travel in the receipt text
                Envelope receipt = message("r-" + pair[0], "10658000", "13900001111", "");
                // The receipt carries the dumped id as its message id, which is what the ESME side
                // pairs against.
                receipt.setReport(true);
                receipt.getAddressInfo().setMessageId(id);
                receipt.setState("UNDELIV");
                // build(true) returns the body's parameter set, to which SMPP.err is added; the
                // codec test below reads the same parameter back with build(false).
                MessageSender params = receipt.getBody().build(true);
                params.addParam("SMPP", true);
                params.addParam("SMPP.err", "013");
                assertTrue(smsc.dispatch(receipt));
                // The ESME's dump assistant was removed, so the paired report stays in its input
                // and is read here; it carries the submit's id, not the receipt's.
                await(esme::isReadable);
                Envelope reported = esme.read();
                assertEquals("m-" + pair[0], reported.getId());
                assertEquals("UNDELIV", reported.getState());
                // paired at once (R), or cached until the submit_resp gives the id (T)
                assertTrue(logged().matches("(?s).*@" + pair[0] + " : reported\\([RT]," + id + ",.*"), "receipt paired by its id");

                // a plain deliver_sm from the SMSC side
                assertTrue(smsc.dispatch(message("mo-" + pair[1], "13900002222", "10658000", "mo text")));
                // The same read path: an ordinary deliver_sm with no report flag arrives as a
                // plain message, with its addresses and text kept.
                await(esme::isReadable);
                Envelope mo = esme.read();
                assertFalse(mo.isReport());
                assertEquals("13900002222", mo.getSourceAddress());
                assertEquals("10658000", mo.getDestination());
                assertEquals("mo text", new String(mo.getBody().getContent(), StandardCharsets.US_ASCII));
            }
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aReceiptMadeOnTheAdminPageNamesTheMessageIdAndIsPaired() throws Exception
    {
        // No edits, so the ESME side keeps its dump file esme.txt, which the last wait reads.
        AssistantOwner center = start("receipt", t -> t);
        try
        {
            await(() -> bound(center, "esme", "client.transmitter") && bound(center, "esme", "client.receiver")
                    && bound(center, "smsc", "server.transmitter") && bound(center, "smsc", "server.receiver"));
            Envelope submit = message("m-receipt", "10658000", "13900001111", "hello smsc");
            submit.setNeedReport(true);
            assertTrue(center.findGateway("esme").dispatch(submit));
            // The waiting line gives the id the SMSC returned in submit_resp; group 1 captures it
            // to build the receipt.
            Pattern waiting = Pattern.compile("Message\\(m-receipt\\)@esme : message\\((\\w+)\\) waiting !");
            await(() -> waiting.matcher(logged()).find());
            Matcher id = waiting.matcher(logged());
            assertTrue(id.find());

            // Loopback.receipt builds a receipt for that id and number; the pairing line with R
            // and DELIVRD in esme.txt show it was matched to m-receipt.
            assertTrue(center.findGateway("smsc").dispatch(Loopback.receipt(id.group(1), "13900001111")));
            await(() -> logged().contains("Message(m-receipt)@esme : reported(R," + id.group(1) + ","));
            Path dump = dir.resolve("receipt").resolve("esme.txt");
            await(() -> Loopback.read(dump, StandardCharsets.ISO_8859_1).contains("state = DELIVRD"));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void enquireLinkKeepsAnIdleLinkAndUnbindClosesIt() throws Exception
    {
        // the transceiver pair times out after 6s without traffic and enquires every 2s; the
        // transmitter+receiver pair does not enquire, so nothing crosses its unbind
        AssistantOwner center = start("link", t -> {
            // indexOf gives -1 if the smsc2 tag is missing, and substring then throws. Each half
            // is edited on its own, so the first half gets 120 s timeouts with 60 s enquiries and
            // the second gets 6 s and 2 s.
            int split = t.indexOf("<gateway name=\"smsc2\"");
            return t.substring(0, split).replace("packet=\"60\"", "packet=\"120\"").replace("passive=\"30\" initiative=\"10\"", "passive=\"120\" initiative=\"60\"")
                    + t.substring(split).replace("packet=\"60\"", "packet=\"6\"").replace("passive=\"30\" initiative=\"10\"", "passive=\"6\" initiative=\"2\"");
        });
        try
        {
            ManagerGateway esme = (ManagerGateway) center.findGateway("esme"), smsc = (ManagerGateway) center.findGateway("smsc");
            ManagerGateway esme2 = (ManagerGateway) center.findGateway("esme2"), smsc2 = (ManagerGateway) center.findGateway("smsc2");
            await(() -> bound(center, "esme2", "client.transceiver") && bound(center, "smsc2", "server.transceiver")
                    && bound(center, "esme", "client.transmitter") && bound(center, "smsc", "server.transmitter"));
            AuthenticatedSession client = session(esme2, "session.client.transceiver"), server = session(smsc2, "session.server.transceiver");
            // 14 s is more than twice the 6 s timeout, so finding the same session objects
            // afterwards shows that enquire_link traffic kept the transceiver link from timing
            // out.
            Thread.sleep(14000);
            assertSame(client, session(esme2, "session.client.transceiver"));
            assertSame(server, session(smsc2, "session.server.transceiver"));

            AuthenticatedSession transmitter = session(esme, "session.client.transmitter");
            AuthenticatedSession peer = session(smsc, "session.server.transmitter");
            // The log line shows the transmitter's unbind was answered, and the SMSC side then no
            // longer returns the same session, whether a new one or none.
            transmitter.shutdown();
            await(() -> logged().contains("SMPPSession(" + transmitter.getName() + ").logout : unbind response was received !"));
            await(() -> session(smsc, "session.server.transmitter") != peer);
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aBindWithAWrongPasswordIsRefusedWithItsStatusAndLogged() throws Exception
    {
        AssistantOwner center = start("password", t -> {
            // Only the first password element from the esme gateway onward is changed, so the ESME
            // binds with "wrong" and the rest of the file is unchanged.
            int split = t.indexOf("<gateway name=\"esme\"");
            return t.substring(0, split) + t.substring(split).replaceFirst("<password>secret</password>", "<password>wrong</password>");
        });
        try
        {
            await(() -> logged().contains("SMPPSession(esme.session[") && logged().contains(").login : invalid password !"));
            // Status 14 is the refusal the server logs; the 0x0E checked below is the same value.
            assertTrue(logged().contains(").accept : invalid status(14) !"));
            assertNull(session((ManagerGateway) center.findGateway("smsc"), "session.server.transmitter"));

            // A raw socket bind to the SMSC with another wrong password checks the answer on the
            // wire: the response keeps the request's sequence 7 and carries status 0x0E.
            try (Socket socket = new Socket("127.0.0.1", smscPort))
            {
                SmppConnection connection = over(new Streams(socket.getInputStream(), socket.getOutputStream()));
                TransmitterBindRequest bind = new TransmitterBindRequest(7);
                bind.systemId = "esme1";
                bind.password = "nope";
                connection.write(bind);
                BindTransmitterPacket answer = (BindTransmitterPacket) connection.read();
                assertEquals(0x0E, answer.status);
                assertEquals(7, answer.sequence);
                assertEquals("invalid password", ErrorText.describe(answer.status));
            }
        }
        finally
        {
            center.shutdown();
        }
    }

    /** an adapter over given streams, so SmppConnection frames to and from a socket or memory */
    record Streams(InputStream in, OutputStream out) {}

    /**
     * The adapter hands out the given streams, and its close does nothing, so closing is left to
     * whoever owns them, such as the socket's try block.
     */
    static SmppConnection over(Streams streams) throws Exception
    {
        SmppConnection connection = new SmppConnection();
        connection.setAdapter(new Adapter()
        {
            public String getRemote() { return "test"; }
            public String getProtocol() { return "test"; }
            public void close() {}
            public InputStream getInputStream() { return streams.in(); }
            public OutputStream getOutputStream() { return streams.out(); }
        });
        return connection;
    }

    static byte[] encode(Pdu pdu) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only writes, so no input stream is given; the bytes collected are the whole frame.
        over(new Streams(null, out)).write(pdu);
        return out.toByteArray();
    }

    /**
     * Only reads; read returns one frame decoded to its PDU class.
     */
    static Pdu decode(byte[] frame) throws Exception { return (Pdu) over(new Streams(new ByteArrayInputStream(frame), null)).read(); }

    /**
     * The cast holds because the decoded object was asserted to be of the same class; commandId,
     * sequence and status must survive the round trip for every PDU.
     */
    @SuppressWarnings("unchecked")
    static <T extends Pdu> T roundTrip(T pdu) throws Exception
    {
        Pdu back = decode(encode(pdu));
        assertEquals(pdu.getClass(), back.getClass());
        assertEquals(pdu.commandId, back.commandId);
        assertEquals(pdu.sequence, back.sequence);
        assertEquals(pdu.status, back.status);
        return (T) back;
    }

    @Test
    void pdusEncodeAsSmppFramesAndDecodeToTheirClasses() throws Exception
    {
        TransmitterBindRequest bind = new TransmitterBindRequest(7);
        bind.systemId = "esme1"; bind.password = "secret"; bind.systemType = "cp"; bind.interfaceVersion = 0x34;
        bind.sourceAddress.addrTon = 1; bind.sourceAddress.addrNpi = 1;
        // The frame is compared byte for byte as hex, header first; interfaceVersion 0x34 reads
        // back as 52 below.
        assertEquals("00000024000000020000000000000007" + "65736D653100" + "73656372657400" + "637000" + "34" + "0101" + "00",
                Hex.toHex(encode(bind)));
        BindRequest bound = roundTrip(bind);
        assertEquals("esme1/secret/cp/52/1", bound.systemId + "/" + bound.password + "/" + bound.systemType + "/" + bound.interfaceVersion + "/" + bound.sourceAddress.addrTon);
        for (BindRequest request : new BindRequest[] { new ReceiverBindRequest(2), new TransceiverBindRequest(3) })
        {
            request.systemId = "esme1";
            assertEquals("esme1", roundTrip(request).systemId);
        }
        // Bind responses keep their systemId even with the nonzero status 0x0F.
        for (NamedPdu response : new NamedPdu[] { new BindTransmitterPacket(1), new BindReceiverPacket(2), new BindTransceiverResponse(3) })
        {
            response.systemId = "relaycore";
            response.status = 0x0F;
            assertEquals("relaycore", roundTrip(response).systemId);
        }

        DeliverPacket submit = new DeliverPacket();
        // registeredDelivery 1 asks for a receipt; the 12 ASCII bytes of the text follow their
        // length byte in the frame.
        submit.sequence = 3; submit.sourceAddress.address = "10086"; submit.destinationAddress.address = "13800138000"; submit.registeredDelivery = 1;
        submit.shortMessage = "Hello world!".getBytes(StandardCharsets.US_ASCII);
        assertEquals("0000003D000000040000000000000003" + "00" + "0000313030383600" + "00003133383030313338303030" + "00"
                + "0000000000" + "01000000" + "0C" + "48656C6C6F20776F726C6421", Hex.toHex(encode(submit)));
        DeliverPacket submitted = roundTrip(submit);
        assertEquals("13800138000", submitted.destinationAddress.address);
        assertEquals("Hello world!", new String(submitted.shortMessage, StandardCharsets.US_ASCII));

        for (MessageIdResponse response : new MessageIdResponse[] { new ReceiptPacket(3), new SubmitResponsePacket(4) })
        {
            response.messageId = "1CFA0001";
            assertEquals("1CFA0001", roundTrip(response).messageId);
        }
        // None of these has a body, so each frame is just the 16-byte header, and it stays so
        // after a round trip.
        for (Pdu empty : new Pdu[] { new EnquireLink(5), new EnquireLinkPacket(5), new Unbind(), new UnbindPacket(6), new GenericNackResponse() })
            assertEquals(16, encode(roundTrip(empty)).length);

        // a delivery receipt: its fields are written into the text and read back from it
        SMPPDeliverSM deliver = new SMPPDeliverSM();
        // esmClass 4 marks a delivery receipt, so the id, stat, error and dates are written into
        // shortMessage and parsed back. The text after txt: is cut to 10 characters, "Hello worl",
        // and sub and dlvrd come out as 001 although they are not set here.
        deliver.sequence = 9; deliver.esmClass = 4; deliver.receiptId = "1CFA0001"; deliver.stat = "UNDELIV"; deliver.error = "013";
        deliver.submitDate = "2401011200"; deliver.doneDate = "2401011201";
        deliver.shortMessage = "Hello world!".getBytes(StandardCharsets.US_ASCII);
        SMPPDeliverSM receipt = roundTrip(deliver);
        assertEquals("id:1CFA0001 sub:001 dlvrd:001 submit_date:2401011200 done_date:2401011201 stat:UNDELIV err:013 txt:Hello worl",
                new String(receipt.shortMessage, StandardCharsets.US_ASCII));
        assertEquals("1CFA0001", receipt.receiptId);
        assertEquals("UNDELIV", receipt.stat);
        assertEquals("013", receipt.error);
        assertEquals("Hello worl", new String(receipt.receiptText, StandardCharsets.US_ASCII));

        // writeMessage turns the decoded receipt into a report envelope, carrying over the id, the
        // state and the SMPP.err parameter.
        Envelope report = new Envelope();
        report.setBody(new MessageBuilder());
        assertTrue(PduSerializer.writeMessage(report, receipt));
        assertTrue(report.isReport());
        assertEquals("1CFA0001", report.getAddressInfo().getMessageId());
        assertEquals("UNDELIV", report.getState());
        assertEquals("013", report.getBody().build(false).getParam("SMPP.err", (String) null));
    }
}
