/*
 * Starts a center from the CNGP example config with an ISMG-side and an SP-side gateway in one
 * process, sends a submit, a deliver and a report across and waits for dumps and log lines through
 * the Loopback helpers. Raw sockets driven by CngpConnection then test a refused login and an
 * accepted one with Active_Test and Exit. Other tests rewrite the config by regex to shorten
 * heartbeat and idle times, or remove the ISMG gateway and answer the SP from a bare ServerSocket
 * to inspect its login. The last test round-trips every packet class through in-memory adapters
 * and checks each body length and the fields read back.
 */
package com.zalrelia.cngp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.zalrelia.Codec;
import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.cngp.message.*;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;
import com.zalrelia.net.socket.SocketConnection;

/**
 * CNGP between an ISMG-side and an SP-side gateway.cngp of a center started from
 * conf/examples/cngp.xml: Submit, Deliver and its report, Active_Test, Exit, refused logins; then
 * each packet's layout and the login authenticator.
 */
class CngpTest extends Loopback
{
    {
        // Runs in every instance before the tests and sets the charset field the Loopback helpers
        // hold to UTF-8.
        charset = StandardCharsets.UTF_8;
    }

    /** The example with its ISMG port (9890 unless given), a free admin port, the dumps in dir and the replacements. */
    File example(int port, String... replacements) throws Exception
    {
        // Moves the ISMG port and the dump directory into this run, so parallel ports and old
        // dumps do not interfere.
        String text = config("cngp.xml").replace("9890", Integer.toString(port))
                .replace("conf/examples/work/cngp/", dir.toString() + "/");
        // Replacements come in pattern and replacement pairs fed to replaceAll, so patterns are
        // regexes and replacements may use groups such as $1; an odd count throws an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replaceAll(replacements[i], replacements[i + 1]);
        File file = dir.resolve("cngp.xml").toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** MD5 of account, 7 zero bytes, password and the MMDDhhmmss timestamp. */
    static byte[] digest(String account, String password, int timestamp) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(account.getBytes(StandardCharsets.US_ASCII));
        bytes.write(new byte[7]);
        bytes.write(password.getBytes(StandardCharsets.US_ASCII));
        bytes.write(String.format("%010d", timestamp).getBytes(StandardCharsets.US_ASCII));
        return MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
    }

    /**
     * The digest uses the given password, so passing "wrong" yields an authenticator the ISMG
     * refuses while the other fields stay valid.
     */
    static CngpLogin login(String password, int sequence) throws Exception
    {
        CngpLogin login = new CngpLogin();
        login.sequence = sequence; login.clientId = "9012345678"; login.loginMode = 2;
        // Current time, so the ISMG's check sees a fresh timestamp; the same value feeds the
        // digest below.
        login.timestamp = Codec.toTimestamp(System.currentTimeMillis());
        login.authenticatorClient = digest("9012345678", password, login.timestamp);
        return login;
    }

    static CngpConnection link(Socket socket) throws Exception
    {
        CngpConnection link = new CngpConnection();
        link.setAdapter(new SocketConnection(socket));
        return link;
    }

    /**
     * The exact line the SP logs after each login; counting it tells whether the link was
     * re-established.
     */
    static final String LOGIN = "SimpleConnecter(sp.assistants.connecter[0001]).connect : session login successfully !";

    @Test
    void submitDeliverReportActiveTestExitAndARefusedLogin() throws Exception
    {
        int port = freePort();
        AssistantOwner center = (AssistantOwner) Center.start(example(port));
        assertNotNull(center);
        try
        {
            GatewayBase ismg = center.findGateway("ismg"), sp = center.findGateway("sp");
            // The SP connects by itself at start-up, so messages are dispatched only after its
            // login appears in the log.
            await(() -> log().contains(LOGIN), "SP logged in");

            // UCS2 text goes out as GB2312 (format 15) and is turned back into UCS2 on arrival
            Envelope mt = message("mt1", "10658000", "13900001111", "");
            mt.getBody().setCharset("unicode");
            mt.getBody().setContent(Unicoder.toUcs2Bytes("\u4f60\u597d ismg"));
            // Asks for a report so the one sent later can be paired with mt1.
            mt.setNeedReport(true);
            assertTrue(sp.dispatch(mt));
            await(() -> dump("ismg.txt").contains("\u4f60\u597d ismg"), "Submit dumped on the ISMG side");
            // Captures the 20-character id the ISMG assigned; find must succeed before group(1) is
            // read, and the lambdas below reuse it.
            Matcher id = Pattern.compile("message id = (\\w{20})").matcher(dump("ismg.txt"));
            assertTrue(id.find() && dump("ismg.txt").contains("destination[0] = 13900001111"), dump("ismg.txt"));
            // The SP logs mt1 as waiting under the id it got from Submit_Resp, proving the
            // response carried the same id.
            await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"), "Submit_Resp gave the SP the id");

            assertTrue(ismg.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
            await(() -> dump("sp.txt").contains("hello sp") && dump("sp.txt").contains("source = 13900002222"), "Deliver dumped on the SP side");

            // The reported id is mt1's captured id; that is how the SP pairs the report with mt1
            // in the checks below.
            Envelope report = message("rp1", "10658000", "13900001111", "");
            report.setReport(true);
            report.getAddressInfo().setMessageId(id.group(1));
            report.getReportStatus().setStat("DELIVRD");
            assertTrue(ismg.dispatch(report));
            await(() -> log().contains("Message(mt1)@sp : reported(R," + id.group(1)), "the report names mt1's id");
            await(() -> dump("sp.txt").contains("message(mt1)"), "report paired with mt1 and dumped");

            // A separate raw link to the ISMG port, apart from the SP gateway's own session.
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                CngpConnection link = link(socket);
                link.write(login("wrong", 1));
                CngpLoginResponse refused = (CngpLoginResponse) link.read();
                // The refusal carries status 21 and echoes the login's sequence 1.
                assertEquals("21 1", refused.status + " " + refused.sequence);
            }
            await(() -> found("CNGPSession\\(ismg\\.session\\[\\w+\\]\\)\\.accept : invalid status\\(21\\) !"), "ISMG logs the refusal");

            // the second link: the ISMG answers each request with its own response and sequence
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                CngpConnection link = link(socket);
                link.write(login("secret", 1));
                assertEquals(0, ((CngpLoginResponse) link.read()).status);
                CngpActiveTest test = new CngpActiveTest();
                // Distinct sequences 7 and 8 show each response echoes its own request's sequence.
                test.sequence = 7;
                link.write(test);
                CngpPacket answer = (CngpPacket) link.read();
                assertEquals("CngpActiveTestResponse 7", answer.getClass().getSimpleName() + " " + answer.sequence);
                CngpExit exit = new CngpExit();
                exit.sequence = 8;
                link.write(exit);
                answer = (CngpPacket) link.read();
                assertEquals("CngpExitResponse 8", answer.getClass().getSimpleName() + " " + answer.sequence);
            }
        }
        finally
        {
            // Shut down in finally so a failed assertion leaves no center or port behind.
            center.shutdown();
        }
    }

    @Test
    void heartbeatsKeepTheLink() throws Exception
    {
        // Active_Test periods drop from 30 and 10 to 5 and 1 and the packet timeout from 60 to 5.
        // Sleeping 8 seconds outlasts the 5-second timeout, so only answered heartbeats keep both
        // sides from logging a long silence or logging in again.
        AssistantOwner center = (AssistantOwner) Center.start(example(freePort(),
                "<enquire passive=\"30\" initiative=\"10\"/>", "<enquire passive=\"5\" initiative=\"1\"/>",
                "<timeout packet=\"60\"/>", "<timeout packet=\"5\"/>"));
        assertNotNull(center);
        try
        {
            await(() -> log().contains(LOGIN), "SP logged in");
            Thread.sleep(8000);
            assertFalse(log().contains("for a long time"), "Active_Test answers kept both sides from timing out");
            assertEquals(1, count(log(), LOGIN));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void anIdleSpSendsExitTheIsmgAnswersAndTheSpLogsInAgain() throws Exception
    {
        // Captures the SP session tag through its timeout element and appends message="3" to that
        // element.
        AssistantOwner center = (AssistantOwner) Center.start(example(freePort(),
                "(<session type=\"client.transceiver\"[^>]*>\\s*<timeout packet=\"60\")", "$1 message=\"3\""));
        assertNotNull(center);
        try
        {
            await(() -> found("CNGPSession\\(sp\\.session\\[\\w+\\]\\)\\.logout : exit response was received !"),
                    "the idle SP sent Exit and the ISMG answered Exit_Resp");
            // At least two logins: the first at start-up and one after the Exit.
            await(() -> count(log(), LOGIN) >= 2, "the SP logged in again");
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void theSpLoginCarriesTheDigestAndARefusalIsLoggedWithItsStatus() throws Exception
    {
        // Port 0 picks a free port; the server plays the ISMG for one connection.
        try (ServerSocket server = new ServerSocket(0))
        {
            // Reads the SP's login, refuses it with status 21 and a zero authenticator under the
            // login's sequence. The 500 ms pause keeps the socket open while the SP reads the
            // answer.
            CompletableFuture<CngpLogin> seen = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept())
                {
                    CngpConnection link = link(socket);
                    CngpLogin login = (CngpLogin) link.read();
                    CngpLoginResponse answer = new CngpLoginResponse(login.sequence);
                    answer.status = 21; answer.authenticatorServer = new byte[16];
                    link.write(answer);
                    Thread.sleep(500);
                    return login;
                }
                catch (Exception ex) { throw new RuntimeException(ex); }
            });
            // (?s) lets .*? span lines, removing the ISMG gateway and its dump router so the SP's
            // only peer is this server.
            AssistantOwner center = (AssistantOwner) Center.start(example(server.getLocalPort(),
                    "(?s)<gateway name=\"ismg\".*?</gateway>", "", "<assistant type=\"router.dump\" source=\"ismg\"[^>]*/>", ""));
            assertNotNull(center);
            try
            {
                // Waits at most 30 seconds; failures inside the accept task arrive wrapped.
                CngpLogin login = seen.get(30, TimeUnit.SECONDS);
                assertEquals("9012345678 2 16", login.clientId + " " + login.loginMode + " " + login.version);
                // Recomputed from the timestamp the SP sent, so the check does not depend on clock
                // timing.
                assertArrayEquals(digest("9012345678", "secret", login.timestamp), login.authenticatorClient);
                // The expected log text is built from CngpStatus.describe, so it follows that
                // method's wording.
                await(() -> found("CNGPSession\\(sp\\.session\\[\\w+\\]\\)\\.login : " + CngpStatus.describe(21) + " !"), "the SP logs status 21");
            }
            finally
            {
                center.shutdown();
            }
        }
    }

    /** The packet's frame, checked for its length and header, read back into a packet of its class. */
    @SuppressWarnings("unchecked")
    static <T extends CngpPacket> T roundTrip(T packet, int bodyLength) throws Exception
    {
        Bytes bytes = new Bytes();
        CngpConnection writer = new CngpConnection();
        writer.setAdapter(bytes);
        writer.write(packet);
        // ByteBuffer is big-endian by default, so getInt reads the header in network byte order.
        ByteBuffer frame = ByteBuffer.wrap(bytes.out.toByteArray());
        String name = packet.getClass().getSimpleName();
        // A CNGP header is 16 bytes: Total_Length, Command_Id, Command_Status and Sequence_Id.
        assertEquals(16 + bodyLength, frame.remaining(), name);
        // Total_Length, Command_Id, Command_Status, Sequence_Id
        assertArrayEquals(new int[] { 16 + bodyLength, packet.commandId, packet.status, packet.sequence },
                new int[] { frame.getInt(), frame.getInt(), frame.getInt(), frame.getInt() }, name);
        // A second adapter whose input is replaced with the written frame, so writer and reader
        // share no state.
        Bytes back = new Bytes();
        back.in = new ByteArrayInputStream(frame.array());
        CngpConnection reader = new CngpConnection();
        reader.setAdapter(back);
        CngpPacket read = (CngpPacket) reader.read();
        assertEquals(packet.getClass(), read.getClass());
        // Only class, status and sequence are checked here; callers compare the body fields on the
        // returned packet.
        assertEquals(packet.status + " " + packet.sequence, read.status + " " + read.sequence, name);
        return (T) read;
    }

    /**
     * A 10-byte id whose last byte varies, so ids 1, 2 and 3 stay distinct.
     */
    static byte[] id(int last)
    {
        return new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) last };
    }

    @Test
    void everyPacketEncodesAndDecodesInItsCngpLayout() throws Exception
    {
        CngpLogin login = login("secret", 1);
        // Client id 10 + authenticator 16 + login mode 1 + timestamp 4 + version 1 = 32 body
        // bytes.
        CngpLogin logged = roundTrip(login, 10 + 16 + 1 + 4 + 1);
        assertEquals("9012345678 2 16 " + login.timestamp, logged.clientId + " " + logged.loginMode + " " + logged.version + " " + logged.timestamp);
        assertArrayEquals(login.authenticatorClient, logged.authenticatorClient);
        CngpLoginResponse answer = new CngpLoginResponse(1);
        answer.status = 21; answer.authenticatorServer = login.authenticatorClient;
        // Status 21 travels in the header's Command_Status; the body is authenticator 16 plus one
        // byte.
        assertArrayEquals(login.authenticatorClient, roundTrip(answer, 16 + 1).authenticatorServer);

        CngpSubmit submit = new CngpSubmit();
        // A negative sequence checks that the signed header int survives the round trip.
        submit.sequence = -2; submit.spId = "901234"; submit.subType = 2; submit.needReport = 1; submit.index = 3;
        submit.serviceId = "NEWS"; submit.feeType = "01"; submit.feeUserType = 2; submit.feeCode = "100"; submit.msgFmt = 15;
        submit.validTime = "261217120000032+"; submit.srcTermId = "10658000"; submit.chargeTermId = "13900001111";
        submit.destTermIdCount = 2; submit.destTermIds = new String[] { "13900001111", "13900002222" };
        submit.msgContent = "hello".getBytes(StandardCharsets.US_ASCII); submit.msgLength = 5;
        // The body adds up to 158 bytes; two 21-byte destinations and the five content bytes are
        // its only variable parts.
        CngpSubmit submitted = roundTrip(submit, 10 + 1 + 1 + 1 + 10 + 2 + 1 + 6 + 1 + 17 + 17 + 21 + 21 + 1 + 2 * 21 + 1 + 5);
        assertArrayEquals(submit.destTermIds, submitted.destTermIds);
        // atTime was never set, yet the read packet gives an empty string, the empty field between
        // the two bars.
        assertEquals("901234|2|1|3|NEWS|01|2|100|15|261217120000032+||10658000|13900001111|hello", String.join("|", submitted.spId,
                "" + submitted.subType, "" + submitted.needReport, "" + submitted.index, submitted.serviceId, submitted.feeType,
                "" + submitted.feeUserType, submitted.feeCode, "" + submitted.msgFmt, submitted.validTime, submitted.atTime,
                submitted.srcTermId, submitted.chargeTermId, new String(submitted.msgContent, StandardCharsets.US_ASCII)));
        // The response takes the submit's sequence -2; its body is just the 10-byte message id.
        CngpSubmitResponse accepted = new CngpSubmitResponse(-2);
        accepted.msgId = id(1);
        assertArrayEquals(id(1), roundTrip(accepted, 10).msgId);

        CngpDeliver deliver = new CngpDeliver();
        deliver.msgId = id(2); deliver.msgFmt = 8; deliver.receiveTime = "20261217120000";
        deliver.srcTermId = "13900002222"; deliver.destTermId = "10658000";
        deliver.msgContent = new byte[] { 0x4F, 0x60, 0x59, 0x7D }; deliver.msgLength = 4;
        // 69 fixed body bytes plus the 4 content bytes make 73.
        CngpDeliver delivered = roundTrip(deliver, 10 + 1 + 1 + 14 + 21 + 21 + 1 + 4);
        // isReport was not set and reads back as 0.
        assertEquals("0 8 20261217120000 13900002222 10658000", delivered.isReport + " " + delivered.msgFmt + " "
                + delivered.receiveTime + " " + delivered.srcTermId + " " + delivered.destTermId);
        assertArrayEquals(deliver.msgContent, delivered.msgContent);
        assertArrayEquals(id(2), delivered.msgId);

        // a report's content is the status text, the reported id raw after "id:"
        CngpDeliver report = new CngpDeliver();
        report.msgId = id(3); report.isReport = 1; report.receiveTime = "20261217120000";
        report.srcTermId = "13900001111"; report.destTermId = "10658000"; report.reportMsgId = id(1);
        report.submitDate = "2612171200"; report.doneDate = "2612171201"; report.stat = "DELIVRD"; report.err = "000";
        report.reportText = "hello".getBytes(StandardCharsets.US_ASCII);
        String text = "sub:001 dlvrd:001 submit_date:2612171200 done_date:2612171201 stat:DELIVRD err:000 txt:hello";
        // The content is "id:" plus the 10 raw id bytes, 13 in all, followed by the 92-character
        // text.
        CngpDeliver reported = roundTrip(report, 10 + 1 + 1 + 14 + 21 + 21 + 1 + 13 + text.length());
        // Skips those 13 leading bytes and compares the rest with the expected text.
        assertEquals(text, new String(reported.msgContent, 13, reported.msgContent.length - 13, StandardCharsets.US_ASCII));
        assertArrayEquals(id(1), reported.reportMsgId);
        assertEquals("1 DELIVRD 000 2612171200 2612171201", reported.isReport + " " + reported.stat + " " + reported.err + " "
                + reported.submitDate + " " + reported.doneDate);
        CngpDeliverResponse received = new CngpDeliverResponse(5);
        received.msgId = id(3);
        assertArrayEquals(id(3), roundTrip(received, 10).msgId);

        // Four header-only packets; the responses get sequences 9 and 10.
        for (CngpPacket empty : new CngpPacket[] { new CngpActiveTest(), new CngpActiveTestResponse(9), new CngpExit(), new CngpExitResponse(10) })
        {
            roundTrip(empty, 0);
            // Clearing the top bit gives the request id and setting it gives the response id, so
            // each pair is checked as a sendable request and a receivable response.
            int request = empty.commandId & 0x7fffffff;
            assertTrue(CngpCommands.isSendable(request) && CngpCommands.isReceivable(request | 0x80000000));
        }
    }
}
