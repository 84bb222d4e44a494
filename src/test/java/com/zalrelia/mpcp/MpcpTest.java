/*
 * Tests MPCP links between a server-side and a client-side gateway started through the Loopback
 * base (start, awaitLink). Outcomes are checked in the log and the dump files, polled with await.
 * Some tests open raw sockets to the server side and speak MPCP by hand: connect() does the bind,
 * and answered() replies to active tests arriving between the expected packets. The remaining
 * tests check each packet's body length and fields with roundTrip, and check that the key made by
 * MpcpRequestHandler.deriveKey matches key() for the same enterprise code, password and signature.
 */
package com.zalrelia.mpcp;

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
 * MPCP between the server-side ("center") and client-side ("sp") gateway.mpcp of a center
 * started from conf/examples/mpcp.xml: Submit, Deliver and report, active tests, logout,
 * refused binds; then each packet's layout and the bind key.
 */
class MpcpTest extends Loopback
{
    /** A raw client link to the server side that sent a transceiver bind and read its response. */
    MpcpConnection connect(Socket socket, String enterpriseCode, String password, int expectedStatus) throws Exception
    {
        // 20 s keeps a read from blocking forever if the server never answers.
        socket.setSoTimeout(20000);
        MpcpConnection link = new MpcpConnection();
        link.setAdapter(new SocketConnection(socket));
        BindPacket bind = new BindPacket();
        // Signature 77 is both sent and fed to key(), so the key matches what the server derives
        // for a correct password. Sequence 41 must come back in the response.
        bind.enterpriseCode = enterpriseCode; bind.signature = 77; bind.addressRange = key(enterpriseCode, password, 77);
        bind.bindType = 2; bind.sequence = 41;
        link.write(bind);
        BindResponsePacket answer = (BindResponsePacket) link.read();
        // Sequence and status are compared as one string, so a failure shows both.
        assertEquals("41 " + expectedStatus, answer.sequence + " " + answer.status);
        // a refused peer gets its own key back, never the one expected
        assertArrayEquals(bind.addressRange, answer.addressRange);
        return link;
    }

    /** Answers the packet when it is an active test (the server may send one at any time). */
    static boolean answered(MpcpConnection link, Packet packet) throws Exception
    {
        // Only commandId 8 is treated as an active test. A null packet or any other command
        // returns false, which ends the callers' loops with that packet in hand.
        if (packet == null || packet.commandId != 8)
            return false;
        link.write(new ActiveTestResponse(packet.sequence));
        return true;
    }

    @Test
    void submitIsAnsweredAndDumpedDeliverAndReportComeBack() throws Exception
    {
        start("mpcp");
        awaitLink();
        Envelope mt = message("mt1", "10658000", "13900001111", "hello mpcp");
        mt.setNeedReport(true);
        assertTrue(sp.dispatch(mt));
        await(() -> dump("center.txt").contains("text = hello mpcp"), "Submit dumped on the server side");
        // The server's message id is taken from the server-side dump. It is then used to pair the
        // Submit response and the report on the client side.
        Matcher id = Pattern.compile("message id = (\\w+)").matcher(dump("center.txt"));
        // the source is the profile's enterprise code
        assertTrue(id.find() && dump("center.txt").contains("source = 901234") && dump("center.txt").contains("13900001111"), dump("center.txt"));
        await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"), "the Submit response gave sp the server's id");

        assertTrue(server.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
        await(() -> dump("sp.txt").contains("text = hello sp") && dump("sp.txt").contains("source = 13900002222"), "MO Deliver dumped on the client side");

        Envelope report = message("rp1", "10658000", "13900001111", "");
        report.setReport(true);
        // The report carries the server's id, not mt1, and the client must still pair it with mt1.
        report.setMessageId(id.group(1));
        report.getReportStatus().setStat("DELIVRD");
        assertTrue(server.dispatch(report));
        await(() -> log().contains("Message(mt1)@sp : reported(R," + id.group(1)), "report Deliver paired with mt1");
        await(() -> dump("sp.txt").contains("message(mt1)"), "mt1 with its report dumped on the client side");
    }

    @Test
    void activeTestsKeepAnIdleLinkAndLogoutIsAnswered() throws Exception
    {
        // The packet timeout and the passive and initiative intervals are replaced in the
        // configuration, bringing both sides' packet timeouts down to 8 s.
        start("mpcp", "<timeout packet=\"60\"/>", "<timeout packet=\"8\"/>", "passive=\"30\" initiative=\"10\"", "passive=\"8\" initiative=\"3\"");
        awaitLink();
        AuthenticatedSession serving = link(server), client = link(sp);
        // 12 s is longer than the 8 s timeouts, so the link survives only if active tests keep it
        // alive.
        Thread.sleep(12000);
        assertTrue(link(server) == serving && link(sp) == client, "the link outlived the 8 s enquire and packet timeouts");
        assertFalse(log().contains("for a long time"), "no timeout ended the link");
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            MpcpConnection raw = connect(socket, "901234", "secret", 0);
            // A client-sent active test with sequence 42. Its response id is the request id 8 with
            // the high bit set.
            SessionRequestPacket test = new SessionRequestPacket();
            test.sequence = 42;
            raw.write(test);
            Packet answer;
            boolean tested = false;
            // Server-initiated active tests may arrive first. Each one is answered and skipped,
            // and tested records that at least one came.
            while (answered(raw, answer = raw.read()))
                tested = true;
            // 0x80000008 is a negative int in Java, but both sides print the same int, so the
            // string comparison holds.
            assertEquals(0x80000008 + " 42", answer.commandId + " " + answer.sequence, "the server answers an active test");
            // If no active test came before the answer, the test waits up to 6 more seconds for
            // one.
            for (long end = System.currentTimeMillis() + 6000; !tested && System.currentTimeMillis() < end; )
                tested = answered(raw, answer = raw.read());
            assertTrue(tested, "the server sends active tests on an idle link");
            LogoutPacket logout = new LogoutPacket();
            logout.sequence = 99;
            raw.write(logout);
            // The logout answer is command 2 with the high bit set; any active tests before it are
            // answered and skipped.
            do answer = raw.read(); while (answered(raw, answer));
            assertEquals(0x80000002 + " 99", answer.commandId + " " + answer.sequence, "logout answered");
        }
    }

    @Test
    void aStoppingClientLogsOutAndTheLinkCloses() throws Exception
    {
        start("mpcp");
        awaitLink();
        AuthenticatedSession serving = link(server), client = link(sp);
        // Shutting down the client session must send a logout, get it answered, and make the
        // server close its end.
        client.shutdown();
        await(() -> log().contains("MPCPSession(" + client.getName() + ").logout : terminate response was received !"), "sp sent logout and center answered");
        await(() -> !serving.isRunning(), "the server side closed its end");
        assertFalse(client.isAuthenticated());
    }

    @Test
    void aBindWithAWrongKeyOrEnterpriseCodeIsRefusedAndLogged() throws Exception
    {
        // The regex swaps the password in the sp gateway's configuration only, so its bind key no
        // longer matches.
        start("mpcp", "(?s)(<gateway name=\"sp\".*?<password>)secret", "$1wrong");
        await(() -> found("MPCPSession\\(center\\.session\\[\\w+\\]\\)\\.accept : invalid status\\(17\\) !"), "center refuses the key with 17 and logs it");
        await(() -> found("MPCPSession\\(sp\\.session\\[\\w+\\]\\)\\.login : authentication failed !"), "sp logs status 17");
        // A raw bind with an enterprise code unknown to the server is refused with status 16,
        // before any key is checked.
        try (Socket socket = new Socket("127.0.0.1", port)) { connect(socket, "999999", "secret", 16); }
        await(() -> log().contains("accept : invalid status(16) !"), "center refuses the enterprise code with 16 and logs it");
        // Neither refusal may leave a link on either side.
        assertTrue(link(server) == null && link(sp) == null);
    }

    static <T extends Packet> T roundTrip(T packet, int bodyLength) throws Exception
    {
        // Each side of the round trip gets a fresh MpcpConnection.
        return roundTrip(new MpcpConnection(), new MpcpConnection(), packet, bodyLength);
    }

    @Test
    void theClientsBindCarriesTheTimeItWasSentAsItsSignature() throws Exception
    {
        // The lower bound is one second early, so a signature taken just before this line still
        // passes.
        int since = Codec.toTimestamp(System.currentTimeMillis() - 1000);
        BindPacket bind = (BindPacket) firstSent("mpcp", new MpcpConnection());
        assertTrue(bind.signature >= since && bind.signature <= Codec.toTimestamp(System.currentTimeMillis()), "" + bind.signature);
        // The key is derived from the signature the bind actually carried, so it shows which
        // signature the client used.
        assertArrayEquals(key("901234", "secret", bind.signature), bind.addressRange);
    }

    @Test
    void everyPacketEncodesAndDecodesInItsLayout() throws Exception
    {
        BindPacket bind = new BindPacket();
        bind.signature = 994573501; bind.enterpriseCode = "901234"; bind.addressRange = key("901234", "secret", 994573501); bind.bindType = 1;
        // The expected body length, 29 bytes, is the sum of the field widths. The version 18 is
        // never set here, so it comes from the packet itself.
        BindPacket bound = roundTrip(bind, 4 + 1 + 7 + 16 + 1);
        assertEquals("994573501 18 901234 1", bound.signature + " " + bound.version + " " + bound.enterpriseCode + " " + bound.bindType);
        assertArrayEquals(bind.addressRange, bound.addressRange);
        BindResponsePacket refused = new BindResponsePacket(1);
        refused.status = 17; refused.addressRange = bind.addressRange;
        assertArrayEquals(bind.addressRange, roundTrip(refused, 1 + 16).addressRange);

        MpcpSubmitMessage submit = new MpcpSubmitMessage();
        submit.serviceType = "NEWS"; submit.feeType = 2; submit.feeCode = 7; submit.fixedFee = 100; submit.flags = 1; submit.index = 3;
        submit.expireTime = "261217120000032+"; submit.payerType = 1; submit.sourceAddress = "901234"; submit.destinationAddress = "13900001111";
        submit.messageCoding = 15; submit.shortMessage = "hello".getBytes(StandardCharsets.US_ASCII); submit.messageLength = 5;
        assertTrue(submit.isValid());
        // The expected length sums to 64 bytes. scheduleTime and payerAddress are left unset and
        // come back empty, as the two empty fields in the joined string show.
        MpcpSubmitMessage submitted = roundTrip(submit, 5 + 1 + 4 + 4 + 1 + 1 + 1 + 1 + 17 + 1 + 1 + 7 + 12 + 1 + 1 + 5 + 1);
        assertEquals("NEWS|2|7|100|1|3||261217120000032+|1||901234|13900001111|15|hello", String.join("|", submitted.serviceType,
                "" + submitted.feeType, "" + submitted.feeCode, "" + submitted.fixedFee, "" + submitted.flags, "" + submitted.index, submitted.scheduleTime,
                submitted.expireTime, "" + submitted.payerType, submitted.payerAddress, submitted.sourceAddress, submitted.destinationAddress,
                "" + submitted.messageCoding, new String(submitted.shortMessage)));
        assertTrue(submitted.isValid());
        assertEquals(3, saved(submitted, new MpcpSubmitMessage()).index, "the queue-saved form keeps the priority");

        MPCPDeliver deliver = new MPCPDeliver();
        deliver.messageId = "8335"; deliver.sourceAddress = "13900002222"; deliver.destinationAddress = "10658"; deliver.serviceType = "NEWS";
        deliver.priority = 2; deliver.dataCoding = 8; deliver.shortMessage = new byte[] { 0x4F, 0x60, 0x59, 0x7D }; deliver.smLength = 4;
        MPCPDeliver delivered = roundTrip(deliver, 5 + 12 + 6 + 5 + 5 + 4);
        assertEquals("8335 13900002222 10658 NEWS 2 8", delivered.messageId + " " + delivered.sourceAddress + " " + delivered.destinationAddress
                + " " + delivered.serviceType + " " + delivered.priority + " " + delivered.dataCoding);
        assertArrayEquals(deliver.shortMessage, delivered.shortMessage);
        assertEquals("8335", saved(delivered, new MPCPDeliver()).messageId, "the queue-saved form keeps the message id");

        MPCPDeliver report = new MPCPDeliver();
        report.sourceAddress = "13900001111"; report.destinationAddress = "10658"; report.messageMode = 1;
        report.submitId = "C8A3"; report.status = "DELIVRD"; report.submitTime = "2612171200"; report.doneTime = "2612171201";
        // With messageMode 1 the Deliver carries report fields (submitId, status, submit and done
        // times) instead of a message id and text, and its expected length is 60 bytes.
        MPCPDeliver reported = roundTrip(report, 1 + 12 + 6 + 1 + 5 + 5 + 8 + 11 + 11);
        assertEquals("C8A3 DELIVRD 2612171200 2612171201", reported.submitId + " " + reported.status + " " + reported.submitTime + " " + reported.doneTime);

        SubmitResponse answer = new SubmitResponse(1);
        answer.messageId = "0000000000000001"; answer.status = 9;
        assertEquals("0000000000000001", roundTrip(answer, 17).messageId);
        // Setting status 17 on each bodiless packet must not add body bytes, and each command id
        // must be known as a request or a response.
        for (Packet empty : new Packet[] { new LogoutPacket(), new MPCPLogoutResponse(), new DeliverResponse(), new SessionRequestPacket(), new ActiveTestResponse() })
        {
            empty.status = 17;
            roundTrip(empty, 0);
            assertTrue(CommandIds.isRequest(empty.commandId) || CommandIds.isResponse(empty.commandId), CommandIds.getName(empty.commandId));
        }
    }

    @Test
    void theBindKeyIsDerivedFromEnterpriseCodePasswordAndSignature() throws Exception
    {
        // The profile is loaded from inline XML with the same enterprise code and password the
        // key() calls use.
        MpcpRequestHandler profile = new MpcpRequestHandler(Config.load(
                "<user name=\"sp1\"><enterprise_code>901234</enterprise_code><password>secret</password></user>".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(key("901234", "secret", 994573501), profile.deriveKey(994573501));
        // Changing any one input by a single character or digit must change the key.
        assertFalse(Arrays.equals(profile.deriveKey(994573501), profile.deriveKey(994573502)), "the signature changes the key");
        assertFalse(Arrays.equals(key("901234", "wrong", 994573501), profile.deriveKey(994573501)), "the password changes the key");
        assertFalse(Arrays.equals(key("901235", "secret", 994573501), profile.deriveKey(994573501)), "the enterprise code changes the key");
    }
}
