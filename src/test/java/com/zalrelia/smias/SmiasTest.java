/*
 * Drives the SMIAS server-side and client-side gateways end to end, then checks the packet codecs.
 * start() launches the center with optional regex replacement pairs, and the end-to-end tests wait
 * for the link and judge by dump files and log text. A raw SmiasConnection over a socket acts as a
 * client to check connect statuses, active tests and terminate. roundTrip passes a writing and a
 * reading SmiasConnection to the shared roundTrip. The connect key is checked against key() for
 * changes of seed, password and enterprise code.
 */
package com.zalrelia.smias;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.zalrelia.Codec;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.MpcpRequestHandler;
import com.zalrelia.message.Envelope;
import com.zalrelia.net.socket.SocketConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.Loopback;

/**
 * SMIAS between the server-side ("center") and client-side ("sp") gateway.smias of a center
 * started from conf/examples/smias.xml: Submit, Deliver and report, active tests, terminate,
 * refused connects; then each packet's layout and the connect key.
 */
class SmiasTest extends Loopback
{
    /** A raw client link to the server side that sent a transceiver connect and read its response. */
    SmiasConnection connect(Socket socket, String enterpriseCode, String password, int expectedStatus) throws Exception
    {
        // With a 20000 ms timeout, a read on a silent server throws SocketTimeoutException instead
        // of blocking the test.
        socket.setSoTimeout(20000);
        SmiasConnection link = new SmiasConnection();
        link.setAdapter(new SocketConnection(socket));
        BindRequestPacket bind = new BindRequestPacket();
        // The key is built for the same timestamp 77 that the packet carries.
        bind.sourceAddr = enterpriseCode; bind.timestamp = 77; bind.authenticatorSp = key(enterpriseCode, password, 77);
        bind.bindType = 2; bind.sequence = 41;
        link.write(bind);
        Packet answer = link.read();
        // Class name, sequence and status are joined into one string, so a mismatch shows all
        // three. The response has to echo sequence 41.
        assertEquals("SmiasConnectResponse 41 " + expectedStatus, answer.getClass().getSimpleName() + " " + answer.sequence + " " + answer.status);
        return link;
    }

    /** Answers the packet when it is an active test (the server may send one at any time). */
    static boolean answered(SmiasConnection link, Packet packet) throws Exception
    {
        // Command id 8 is treated as an active test. Null or any other packet returns false and is
        // left for the caller to check.
        if (packet == null || packet.commandId != 8)
            return false;
        link.write(new SmiasActiveTestResponse(packet.sequence));
        return true;
    }

    @Test
    void submitIsAnsweredAndDumpedDeliverAndReportComeBack() throws Exception
    {
        start("smias");
        awaitLink();
        Envelope mt = message("mt1", "10658000", "13900001111", "hello center");
        mt.setNeedReport(true);
        assertTrue(sp.dispatch(mt));
        await(() -> dump("center.txt").contains("text = hello center"), "Submit dumped on the server side");
        // The server's id is matched with \w+, so no fixed length is assumed.
        Matcher id = Pattern.compile("message id = (\\w+)").matcher(dump("center.txt"));
        // the source is the profile's enterprise code
        assertTrue(id.find() && dump("center.txt").contains("source = 901234") && dump("center.txt").contains("13900001111"), dump("center.txt"));
        await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"), "the Submit response gave sp the server's id");

        assertTrue(server.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
        await(() -> dump("sp.txt").contains("text = hello sp") && dump("sp.txt").contains("source = 13900002222"), "MO Deliver dumped on the client side");

        Envelope report = message("rp1", "10658000", "13900001111", "");
        report.setReport(true);
        // Only the message id links this report to mt1.
        report.setMessageId(id.group(1));
        report.getReportStatus().setStat("DELIVRD");
        assertTrue(server.dispatch(report));
        await(() -> log().contains("Message(mt1)@sp : reported(R," + id.group(1)), "report Deliver paired with mt1");
        await(() -> dump("sp.txt").contains("message(mt1)"), "mt1 with its report dumped on the client side");
    }

    @Test
    void activeTestsKeepAnIdleLinkAndTerminateIsAnswered() throws Exception
    {
        // The packet timeout drops to 8 s and the enquire times to passive 8 s and initiative 3 s.
        // The 12 s sleep below exceeds both.
        start("smias", "<timeout packet=\"60\"/>", "<timeout packet=\"8\"/>", "passive=\"30\" initiative=\"10\"", "passive=\"8\" initiative=\"3\"");
        awaitLink();
        AuthenticatedSession serving = link(server), client = link(sp);
        Thread.sleep(12000);
        // The same session objects must still be returned, so a link that dropped and came back
        // also fails.
        assertTrue(link(server) == serving && link(sp) == client, "the link outlived the 8 s enquire and packet timeouts");
        assertFalse(log().contains("for a long time"), "no timeout ended the link");
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            SmiasConnection raw = connect(socket, "901234", "secret", 0);
            ProfilePacket test = new ProfilePacket();
            test.sequence = 42;
            raw.write(test);
            Packet answer;
            boolean tested = false;
            // Server active tests are answered until some other packet arrives, which must be the
            // answer to test 42, with command id 0x80000008.
            while (answered(raw, answer = raw.read()))
                tested = true;
            assertEquals(0x80000008 + " 42", answer.commandId + " " + answer.sequence, "the server answers an active test");
            // If no server active test came during that exchange, reading goes on until one is
            // answered. The 6 s deadline is checked only between reads, and each read may block up
            // to the 20 s socket timeout.
            for (long end = System.currentTimeMillis() + 6000; !tested && System.currentTimeMillis() < end; )
                tested = answered(raw, answer = raw.read());
            assertTrue(tested, "the server sends active tests on an idle link");
            LogoutRequestPacket terminate = new LogoutRequestPacket();
            terminate.sequence = 99;
            raw.write(terminate);
            // At least one packet is read, active tests keep being answered, and the first other
            // packet must be terminate's response with sequence 99.
            do answer = raw.read(); while (answered(raw, answer));
            assertEquals(0x80000002 + " 99", answer.commandId + " " + answer.sequence, "terminate answered");
        }
    }

    @Test
    void aStoppingClientSendsTerminateAndTheLinkCloses() throws Exception
    {
        start("smias");
        awaitLink();
        AuthenticatedSession serving = link(server), client = link(sp);
        // Shutting down the client session makes sp send terminate, and the server side then
        // closes its session.
        client.shutdown();
        await(() -> log().contains("SMIASSession(" + client.getName() + ").logout : terminate response was received !"), "sp sent terminate and center answered");
        await(() -> !serving.isRunning(), "the server side closed its end");
        assertFalse(client.isAuthenticated());
    }

    @Test
    void aConnectWithAWrongKeyOrEnterpriseCodeIsRefusedAndLogged() throws Exception
    {
        // Only the sp gateway's password changes, so center refuses the key with 17 while its own
        // profile stays unchanged.
        start("smias", "(?s)(<gateway name=\"sp\".*?<password>)secret", "$1wrong");
        await(() -> found("SMIASSession\\(center\\.session\\[\\w+\\]\\)\\.accept : invalid status\\(17\\) !"), "center refuses the key with 17 and logs it");
        await(() -> found("SMIASSession\\(sp\\.session\\[\\w+\\]\\)\\.login : authentication failed !"), "sp logs status 17");
        // A raw connect with an enterprise code center does not know gets 16. The socket is closed
        // when the block ends.
        try (Socket socket = new Socket("127.0.0.1", port)) { connect(socket, "999999", "secret", 16); }
        await(() -> log().contains("accept : invalid status(16) !"), "center refuses the enterprise code with 16 and logs it");
        assertTrue(link(server) == null && link(sp) == null);
    }

    @Test
    void theClientsConnectCarriesTheTimeItWasSentAndTheKeyOfThatTime() throws Exception
    {
        // The accepted window runs from one second before this call to the moment after firstSent
        // returns.
        int since = Codec.toTimestamp(System.currentTimeMillis() - 1000);
        BindRequestPacket bind = (BindRequestPacket) firstSent("smias", new SmiasConnection());
        assertTrue(bind.timestamp >= since && bind.timestamp <= Codec.toTimestamp(System.currentTimeMillis()), "" + bind.timestamp);
        // The key must be the one for the timestamp the packet carries, not for any other time.
        assertArrayEquals(key("901234", "secret", bind.timestamp), bind.authenticatorSp);
    }

    static <T extends Packet> T roundTrip(T packet, int bodyLength) throws Exception
    {
        return roundTrip(new SmiasConnection(), new SmiasConnection(), packet, bodyLength);
    }

    @Test
    void everyPacketEncodesAndDecodesInItsLayout() throws Exception
    {
        BindRequestPacket bind = new BindRequestPacket();
        bind.sourceAddr = "901234"; bind.authenticatorSp = key("901234", "secret", 994573501); bind.bindType = 1; bind.timestamp = 994573501;
        // 7 + 16 + 1 + 1 + 4 = 29 body bytes. version is never set and reads back as 18.
        BindRequestPacket bound = roundTrip(bind, 7 + 16 + 1 + 1 + 4);
        assertEquals("901234 1 18 994573501", bound.sourceAddr + " " + bound.bindType + " " + bound.version + " " + bound.timestamp);
        assertArrayEquals(bind.authenticatorSp, bound.authenticatorSp);

        SubmitPacket submit = new SubmitPacket();
        submit.spId = "901234"; submit.serviceType = "NEWS"; submit.feeType = 2; submit.infoFee = 100; submit.messageMode = 1; submit.index = 3;
        submit.validityPeriod = "261217120000032+"; submit.feeUserType = 1; submit.sourceAddress = "10658";
        submit.destinationCount = 2; submit.destinationAddresses = new String[] { "13900001111", "13900002222" };
        submit.dataCoding = 15; submit.shortMessage = "hello".getBytes(StandardCharsets.US_ASCII); submit.smLength = 5;
        assertTrue(submit.isValid());
        // Fixed fields plus 12 bytes per destination (2 here) and 5 message bytes make a 79-byte
        // body.
        SubmitPacket submitted = roundTrip(submit, 7 + 5 + 1 + 4 + 1 + 1 + 1 + 17 + 1 + 1 + 1 + 6 + 1 + 2 * 12 + 1 + 1 + 5 + 1);
        assertArrayEquals(submit.destinationAddresses, submitted.destinationAddresses, "destinations keep their order");
        // schedule reads back as an empty string and feeUser as null, since neither was set.
        assertEquals("901234|NEWS|2|100|1|3|261217120000032+||1|null|10658|15|hello", String.join("|", submitted.spId, submitted.serviceType,
                "" + submitted.feeType, "" + submitted.infoFee, "" + submitted.messageMode, "" + submitted.index, submitted.validityPeriod,
                submitted.schedule, "" + submitted.feeUserType, submitted.feeUser, submitted.sourceAddress, "" + submitted.dataCoding, new String(submitted.shortMessage)));
        assertTrue(submitted.isValid(), "a decoded submit charged to its source passes check_validation");
        assertEquals(3, saved(submitted, new SubmitPacket()).index, "the queue-saved form keeps the priority");

        SmiasDeliver deliver = new SmiasDeliver();
        deliver.sourceAddress = "13900002222"; deliver.destinationAddress = "10658"; deliver.serviceType = "NEWS"; deliver.priority = 2;
        deliver.dataCoding = 8; deliver.shortMessage = new byte[] { 0x4F, 0x60, 0x59, 0x7D }; deliver.smLength = 4;
        // 12 + 6 + 5 + 5 fixed bytes plus 4 message bytes make 32.
        SmiasDeliver delivered = roundTrip(deliver, 12 + 6 + 5 + 5 + 4);
        assertEquals("13900002222 10658 NEWS 2 8", delivered.sourceAddress + " " + delivered.destinationAddress + " " + delivered.serviceType + " " + delivered.priority + " " + delivered.dataCoding);
        assertArrayEquals(deliver.shortMessage, delivered.shortMessage);

        SmiasDeliver report = new SmiasDeliver();
        report.sourceAddress = "13900001111"; report.destinationAddress = "10658"; report.messageMode = 1;
        report.messageId = "C8A3"; report.status = "DELIVRD"; report.submitTime = "2612171200"; report.doneTime = "2612171201";
        // The report adds messageMode, an 8-byte id field and two 11-byte times, for 59 bytes.
        SmiasDeliver reported = roundTrip(report, 12 + 6 + 1 + 5 + 5 + 8 + 11 + 11);
        assertEquals("C8A3 DELIVRD 2612171200 2612171201", reported.messageId + " " + reported.status + " " + reported.submitTime + " " + reported.doneTime);

        SmiasSubmitResponse answer = new SmiasSubmitResponse(1);
        answer.messageId = "C8A336B2CC550001"; answer.status = 9;
        // Status 9 is set, but only the id is compared after the round trip.
        assertEquals("C8A336B2CC550001", roundTrip(answer, 17 + 1).messageId);
        roundTrip(new SmiasQuery(), 3);
        roundTrip(new SmiasQueryResponse(), 8 + 1 + 10 + 32);
        roundTrip(new SmiasCancel(), 8);
        for (Packet empty : new Packet[] { new SmiasConnectResponse(), new LogoutRequestPacket(), new TerminateRequestPacket(), new SmiasDeliverResponse(),
                new SMIASCancelResponse(), new ProfilePacket(), new SmiasActiveTestResponse(), new SmiasNackResponse() })
        {
            // Each packet that carries only the header round trips with status 17 and a 0-byte
            // body, and PacketTypes must know its command id; the failure message names it.
            empty.status = 17;
            roundTrip(empty, 0);
            assertTrue(PacketTypes.isRequest(empty.commandId) || PacketTypes.isResponse(empty.commandId), PacketTypes.getName(empty.commandId));
        }
    }

    @Test
    void theConnectKeyIsDerivedFromEnterpriseCodePasswordAndSeed() throws Exception
    {
        MpcpRequestHandler profile = new MpcpRequestHandler(Config.load(
                "<user name=\"sp1\"><enterprise_code>901234</enterprise_code><password>secret</password></user>".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(key("901234", "secret", 994573501), profile.deriveKey(994573501));
        // Changing the seed by one must change the key, and so must each other input below.
        assertFalse(Arrays.equals(profile.deriveKey(994573501), profile.deriveKey(994573502)), "the seed changes the key");
        assertFalse(Arrays.equals(key("901234", "wrong", 994573501), profile.deriveKey(994573501)), "the password changes the key");
        assertFalse(Arrays.equals(key("901235", "secret", 994573501), profile.deriveKey(994573501)), "the enterprise code changes the key");
        // The descriptions for 17, 16 and 20 are joined with '|' so one assertion checks all
        // three.
        assertEquals("authentication failed|invalid enterprise code|too many sessions",
                StatusCodes.getDescription(17) + "|" + StatusCodes.getDescription(16) + "|" + StatusCodes.getDescription(20));
    }
}
