/*
 * Runs SGIP between two gateway.sgip instances of one center started from the sgip example, one
 * acting as SMG and one as SP, then checks packet encoding in memory. The end-to-end tests start
 * the center on a free SMG port, with the dump files in the test directory, and wait for login
 * lines in the log. They then send messages with dispatch and wait on dump files and log lines
 * that show each step arrived. One test removes the SMG and answers the first Bind from a bare
 * socket. roundTrip writes a packet into an in-memory adapter, checks its 20-byte header field by
 * field, and reads the bytes back through a fresh connector.
 */
package com.zalrelia.sgip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.zalrelia.Codec;
import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.codec.sgip.ResponseCodec;
import com.zalrelia.net.socket.SocketConnection;
import com.zalrelia.network.connector.sgip.SgipConnector;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.sgip.*;
import com.zalrelia.sgip.session.SgipSession;

/**
 * SGIP 1.2 between an SMG-side and an SP-side gateway.sgip of a center started from
 * conf/examples/sgip.xml: Submit, Deliver and Report, Unbind and the new Bind, a refused Bind;
 * then each packet's layout and the sequence number rules.
 */
class SgipTest extends Loopback
{
    /** Whether stamp is the MMDDhhmmss of a second from start until now. */
    static boolean stampedSince(long start, int stamp)
    {
        // Starts at the whole second before start and steps one second at a time up to now, so a
        // stamp from that earlier second also passes; e.g. a start of 12345678 ms begins the
        // search at 12344000.
        for (long time = start / 1000 * 1000 - 1000; time <= System.currentTimeMillis(); time += 1000)
            if (Codec.toTimestamp(time) == stamp)
                return true;
        return false;
    }

    /** The example with its SMG port (8801 unless given), a free admin port and the dumps in dir. */
    File example(int port, String... replacements) throws Exception
    {
        // Plain replace sets the SMG port and the dump directory first. The extra arguments come
        // in pattern and replacement pairs fed to replaceAll, so they are regular expressions, and
        // $1 refers to a captured group.
        String text = config("sgip.xml").replace("8801", Integer.toString(port))
                .replace("conf/examples/work/", dir.toString() + "/");
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replaceAll(replacements[i], replacements[i + 1]);
        File file = dir.resolve("sgip.xml").toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * The SP's login line; the tests count it, expecting two for the first transmitter and
     * receiver, and four after both bind again.
     */
    static final String LOGIN = "SimpleConnecter(sp.assistants.connecter[0001]).connect : session login successfully !";

    @Test
    void submitIsAnsweredAndDumpedDeliverAndReportComeBackAndAFullSmgRefusesABind() throws Exception
    {
        int port = freePort();
        long start = System.currentTimeMillis();
        AssistantOwner center = (AssistantOwner) Center.start(example(port));
        assertNotNull(center);
        try
        {
            GatewayBase smg = center.findGateway("smg"), sp = center.findGateway("sp");
            await(() -> count(log(), LOGIN) >= 2, "SP bound a transmitter and a receiver");

            Envelope mt = message("mt1", "10658000", "13900001111", "hello smg");
            mt.setNeedReport(true);
            assertTrue(sp.dispatch(mt));
            await(() -> dump("smg.txt").contains("hello smg"), "Submit dumped on the SMG side");
            // The id in the SMG's dump is 16 characters, eight hex digits of stamp then eight of
            // counter; the first eight are parsed below with radix 16.
            Matcher id = Pattern.compile("message id = (\\w{16})").matcher(dump("smg.txt"));
            assertTrue(id.find() && dump("smg.txt").contains("destination[0] = 13900001111"), dump("smg.txt"));
            // the id is the Submit's MMDDhhmmss and counter, the same on both sides
            assertTrue(stampedSince(start, Integer.parseInt(id.group(1).substring(0, 8), 16)), id.group(1));
            // The SP logs the same id once the Submit_Resp arrives, and the report below carries
            // that id back.
            await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"), "Submit_Resp gave the SP the id");

            assertTrue(smg.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
            await(() -> dump("sp.txt").contains("hello sp") && dump("sp.txt").contains("source = 13900002222"), "Deliver dumped on the SP side");

            // The report carries mt1's id and DELIVRD; afterwards the SP's dump names mt1, and its
            // log shows the id after reported(R,.
            Envelope report = message("rp1", "10658000", "13900001111", "");
            report.setReport(true);
            report.getAddressInfo().setMessageId(id.group(1));
            report.getReportStatus().setStat("DELIVRD");
            assertTrue(smg.dispatch(report));
            await(() -> dump("sp.txt").contains("message(mt1)"), "Report paired with mt1 and dumped");
            assertTrue(log().contains("Message(mt1)@sp : reported(R," + id.group(1)));

            // the one transmitter slot is taken: another Bind is refused with result 2, whatever its password
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                SgipConnector link = new SgipConnector();
                link.setAdapter(new SocketConnection(socket));
                BindRequest bind = new BindRequest();
                // A hand-made Bind on the SMG port with node id 3001, seqHigh 1231235959 and
                // sequence 7; the answer must echo all three beside status 2.
                bind.nodeId = 3001; bind.seqHigh = 1231235959; bind.sequence = 7;
                bind.loginType = 1; bind.loginName = "sp1"; bind.password = "wrong";
                link.write(bind);
                BindResponse answer = (BindResponse) link.read();
                assertEquals("2 3001 1231235959 7", answer.status + " " + answer.nodeId + " " + answer.seqHigh + " " + answer.sequence);
            }
            // The parentheses and dots are escaped because the string is a pattern; \w+ stands for
            // any session index.
            await(() -> found("SGIPSession\\(smg\\.session\\[\\w+\\]\\)\\.accept : invalid status\\(2\\) !"), "SMG logs the refusal");
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aBindWithAWrongPasswordIsRefusedWithResult1() throws Exception
    {
        // The pattern spans lines because of (?s), from the sp gateway element to its password
        // element, and swaps only that gateway's password for wrong.
        AssistantOwner center = (AssistantOwner) Center.start(example(freePort(), "(?s)(<gateway name=\"sp\".*?<password>)secret", "$1wrong"));
        assertNotNull(center);
        try
        {
            await(() -> found("SGIPSession\\(smg\\.session\\[\\w+\\]\\)\\.accept : invalid status\\(1\\) !"), "SMG refuses the password with result 1");
            await(() -> found("SGIPSession\\(sp\\.session\\[\\w+\\]\\)\\.login : " + StatusCodes.getMessage(1) + " !"), "the SP logs result 1");
            // With the password refused, the SP never logs its login line.
            assertFalse(log().contains(LOGIN));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aReceiptMadeOnTheAdminPageGoesOutAsADeliveredReportAndIsPaired() throws Exception
    {
        AssistantOwner center = (AssistantOwner) Center.start(example(freePort()));
        assertNotNull(center);
        try
        {
            await(() -> count(log(), LOGIN) >= 2, "SP bound a transmitter and a receiver");
            Envelope mt = message("mt1", "10658000", "13900001111", "hello smg");
            mt.setNeedReport(true);
            assertTrue(center.findGateway("sp").dispatch(mt));
            Pattern waiting = Pattern.compile("Message\\(mt1\\)@sp : message\\((\\w+)\\) waiting !");
            await(() -> waiting.matcher(log()).find(), "Submit_Resp gave the SP the id");
            // The matcher used inside await is discarded, so the id is found again here to read
            // its group.
            Matcher id = waiting.matcher(log());
            assertTrue(id.find());

            // receipt builds the report from the id and the destination; the checks below require
            // it to be paired with mt1 like the hand-made report in the first test.
            assertTrue(center.findGateway("smg").dispatch(receipt(id.group(1), "13900001111")));
            await(() -> dump("sp.txt").contains("message(mt1)"), "Report paired with mt1 and dumped");
            assertTrue(log().contains("Message(mt1)@sp : reported(R," + id.group(1) + ","));
            // state 0 of the Report reads back as DELIVRD
            assertTrue(dump("sp.txt").contains("state = DELIVRD"), dump("sp.txt"));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void anIdleLinkUnbindsEitherWayAndTheSpBindsAgain() throws Exception
    {
        // The pattern finds the client.transmitter and server.receiver session elements whose
        // timeout has packet=60 and adds message=3 to them, so those two sides of the links go
        // idle and send Unbind.
        AssistantOwner center = (AssistantOwner) Center.start(example(freePort(),
                "(<session type=\"(client.transmitter|server.receiver)\"[^>]*>\\s*<timeout packet=\"60\")", "$1 message=\"3\""));
        assertNotNull(center);
        try
        {
            await(() -> found("SGIPSession\\(sp\\.session\\[\\w+\\]\\)\\.logout : unbind response was received !"),
                    "the SP's idle transmitter sent Unbind and the SMG answered");
            await(() -> found("SGIPSession\\(smg\\.session\\[\\w+\\]\\)\\.logout : unbind response was received !"),
                    "the SMG's idle receiver sent Unbind and the SP answered");
            // Four login lines: the first two binds and the two made after the Unbinds.
            await(() -> count(log(), LOGIN) >= 4, "the SP bound both links again");
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aBindRefusedByTheSmgIsLoggedWithItsStatusAndCarriesTheNodeId() throws Exception
    {
        long start = System.currentTimeMillis();
        try (ServerSocket server = new ServerSocket(0))
        {
            // The server side answers the first Bind itself with status 1, echoing node id,
            // seqHigh and sequence, and hands the Bind to the test; the 500 ms sleep holds the
            // socket open after the answer, before the try block closes it.
            CompletableFuture<BindRequest> seen = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept())
                {
                    SgipConnector link = new SgipConnector();
                    link.setAdapter(new SocketConnection(socket));
                    BindRequest bind = (BindRequest) link.read();
                    BindResponse answer = new BindResponse(bind.sequence);
                    answer.nodeId = bind.nodeId; answer.seqHigh = bind.seqHigh; answer.status = 1;
                    link.write(answer);
                    Thread.sleep(500);
                    return bind;
                }
                catch (Exception ex) { throw new RuntimeException(ex); }
            });
            // The first pattern removes the whole smg gateway element and the second removes the
            // dump router fed by smg, so the SP binds to this server socket's port.
            AssistantOwner center = (AssistantOwner) Center.start(example(server.getLocalPort(),
                    "(?s)<gateway name=\"smg\".*?</gateway>", "", "<assistant type=\"router.dump\" source=\"smg\"[^>]*/>", ""));
            assertNotNull(center);
            try
            {
                // Waits at most 30 seconds for the Bind; an exception inside the task surfaces
                // here wrapped in an ExecutionException.
                BindRequest bind = seen.get(30, java.util.concurrent.TimeUnit.SECONDS);
                // node id 3000000000 + area 0571 * 100000 + enterprise code 23456, as unsigned int
                assertEquals(3057123456L, bind.nodeId & 0xFFFFFFFFL);
                assertTrue(stampedSince(start, bind.seqHigh), "" + bind.seqHigh);
                assertEquals("sp1 secret", bind.loginName + " " + bind.password);
                // Only the first Bind is read, and either login type is accepted for it.
                assertTrue(bind.loginType == 1 || bind.loginType == 2);
                await(() -> found("SGIPSession\\(sp\\.session\\[\\w+\\]\\)\\.login : " + StatusCodes.getMessage(1) + " !"),
                        "the SP logs result 1");
            }
            finally
            {
                center.shutdown();
            }
        }
    }

    /** The packet's frame, checked for its length and header, read back into a packet of its class. */
    static <T extends Response> T roundTrip(T packet, int bodyLength) throws Exception
    {
        // Bytes collects the writer's output in out; a second Bytes serves that frame to the
        // reader through in.
        Bytes bytes = new Bytes();
        SgipConnector writer = new SgipConnector();
        writer.setAdapter(bytes);
        writer.write(packet);
        ByteBuffer frame = ByteBuffer.wrap(bytes.out.toByteArray());
        // The frame is the 20-byte header plus bodyLength; e.g. the Bind's 1 + 16 + 16 + 8 = 41
        // body bytes give 61.
        assertEquals(20 + bodyLength, frame.remaining(), packet.getClass().getSimpleName());
        // Message_Length, Command_ID, then the sequence number: node id, MMDDhhmmss, counter
        assertArrayEquals(new int[] { 20 + bodyLength, packet.commandId, packet.nodeId, packet.seqHigh, packet.sequence },
                new int[] { frame.getInt(), frame.getInt(), frame.getInt(), frame.getInt(), frame.getInt() });
        Bytes back = new Bytes();
        back.in = new ByteArrayInputStream(frame.array());
        SgipConnector reader = new SgipConnector();
        reader.setAdapter(back);
        Packet read = reader.read();
        assertEquals(packet.getClass(), read.getClass());
        @SuppressWarnings("unchecked")
        T result = (T) read;
        assertArrayEquals(new int[] { packet.nodeId, packet.seqHigh, packet.sequence }, new int[] { result.nodeId, result.seqHigh, result.sequence });
        return result;
    }

    @Test
    void everyPacketEncodesAndDecodesInItsSgipLayout() throws Exception
    {
        BindRequest bind = new BindRequest();
        // 3057123456 exceeds the int range, so it is stored as its negative 32-bit form, and the
        // header comparison works on those same bits.
        bind.nodeId = (int) 3057123456L; bind.seqHigh = 1231235959; bind.sequence = 1;
        bind.loginType = 2; bind.loginName = "sp1"; bind.password = "secret";
        BindRequest bound = roundTrip(bind, 1 + 16 + 16 + 8);
        assertEquals("2 sp1 secret", bound.loginType + " " + bound.loginName + " " + bound.password);
        BindResponse refused = new BindResponse(1);
        refused.status = 2;
        assertEquals(2, roundTrip(refused, 9).status);
        roundTrip(new UnbindRequest(), 0);
        // Both Unbind packets have no body, so their frames are just the 20-byte header.
        roundTrip(new UnbindMessage(5), 0);

        SubmitRequest submit = new SubmitRequest();
        submit.sequence = -2; submit.spNumber = "10658000"; submit.chargeNumber = "8613900001111";
        submit.destCount = 2; submit.destNumbers = new String[] { "8613900001111", "8613900002222" };
        submit.corpId = "23456"; submit.serviceType = "NEWS"; submit.feeType = 2; submit.feeValue = "100";
        submit.moRelated = 2; submit.validTime = "261217120000032+"; submit.dataCoding = 15; submit.text = "abc";
        submit.messageContent = "hello".getBytes(StandardCharsets.US_ASCII); submit.messageLength = 5;
        // The body length sums fixed field widths: the 2 * 21 term grows with destCount 2 and the
        // 5 equals messageLength, giving 170 body bytes and a 190-byte frame.
        SubmitRequest submitted = roundTrip(submit, 21 + 21 + 1 + 2 * 21 + 5 + 10 + 1 + 6 + 6 + 1 + 1 + 1 + 16 + 16 + 1 + 1 + 1 + 1 + 1 + 4 + 5 + 8);
        assertArrayEquals(submit.destNumbers, submitted.destNumbers);
        // The empty parts after 100 and after the valid time are givenValue and atTime; they are
        // never set and read back as empty strings.
        assertEquals("8613900001111|23456|NEWS|2|100||261217120000032+||2|15|hello|abc", String.join("|", submitted.chargeNumber,
                submitted.corpId, submitted.serviceType, "" + submitted.feeType, submitted.feeValue, submitted.givenValue, submitted.validTime,
                submitted.atTime, "" + submitted.moRelated, "" + submitted.dataCoding, new String(submitted.messageContent), submitted.text));

        DeliverRequest deliver = new DeliverRequest();
        deliver.userNumber = "8613900002222"; deliver.altNumber = "10658000"; deliver.dataCoding = 8;
        // Four raw content bytes with data coding 8 must come back unchanged; they count as the 4
        // in the 61-byte body.
        deliver.messageContent = new byte[] { 0x4F, 0x60, 0x59, 0x7D }; deliver.messageLength = 4;
        DeliverRequest delivered = roundTrip(deliver, 21 + 21 + 1 + 1 + 1 + 4 + 4 + 8);
        assertEquals("8613900002222|10658000|8", delivered.userNumber + "|" + delivered.altNumber + "|" + delivered.dataCoding);
        assertArrayEquals(deliver.messageContent, delivered.messageContent);

        ReportRequest report = new ReportRequest();
        // submitSeqLow -1 and a node id beyond the int range check that the 12-byte submit
        // sequence, the first term of the length, keeps all 32 bits of each part.
        report.submitNodeId = (int) 3057123456L; report.submitSeqHigh = 1217082045; report.submitSeqLow = -1;
        report.userNumber = "8613900001111"; report.state = 2; report.errorCode = 29;
        ReportRequest reported = roundTrip(report, 12 + 1 + 21 + 1 + 1 + 8);
        assertEquals(report.submitNodeId + "|1217082045|-1|8613900001111|2|29", reported.submitNodeId + "|" + reported.submitSeqHigh + "|"
                + reported.submitSeqLow + "|" + reported.userNumber + "|" + reported.state + "|" + reported.errorCode);

        for (StatusResponse response : new StatusResponse[] { new SubmitResponse(3), new DeliverResponse(4), new ReportResponse(5) })
        {
            response.status = 255;
            // 255 is the largest value one unsigned byte holds, and the status must read back as
            // 255, not as a negative number.
            assertEquals(255, roundTrip(response, 9).status);
            // The response's command id must have its top bit set, with commandOf supplying the
            // remaining bits.
            assertEquals(response.commandId, 0x80000000 | PacketTypes.commandOf(response.commandId));
        }
    }

    @Test
    void theSequenceNumberGivesTheMessageIdAndTheRolesMirrorEachOther()
    {
        // id = MMDDhhmmss << 32 | counter, the counter unsigned
        SubmitResponse answer = new SubmitResponse(-1);
        // Worked: seqHigh 1217082045 is 0x488B32BD, and the counter, -1 from the constructor,
        // reads as FFFFFFFF unsigned, giving 488B32BDFFFFFFFF; the description is StatusCodes'
        // message for status 29.
        answer.nodeId = (int) 3057123456L; answer.seqHigh = 1217082045; answer.status = 29;
        Envelope envelope = new Envelope();
        assertTrue(ResponseCodec.decode(envelope, answer));
        assertEquals("488B32BDFFFFFFFF", envelope.getAddressInfo().getMessageId().toUpperCase());
        assertEquals(envelope.getAddressInfo().getMessageId(), envelope.getMessageId());
        assertEquals(StatusCodes.getMessage(29), envelope.getAddressInfo().getDescription());

        // what a client session exports its server mirror imports, and the reverse
        for (String role : new String[] { "transmitter", "receiver", "transceiver" })
            for (int command : new int[] { 2, 3, 4, 5, 0x80000002, 0x80000003, 0x80000004, 0x80000005 })
            {
                // commandId is overwritten on an UnbindRequest, so only the number decides what
                // isImportable sees.
                Packet packet = new UnbindRequest();
                packet.commandId = command;
                assertEquals(SgipSession.matchesSessionType("session.client." + role, command),
                        new SgipSession("session.server." + role, "s").isImportable(packet), role + " " + command);
                assertEquals(SgipSession.matchesSessionType("session.server." + role, command),
                        new SgipSession("session.client." + role, "c").isImportable(packet), role + " " + command);
            }
        // A client transmitter matches command 3 but not 4, and a server receiver matches 4 and 5;
        // these fix the direction that the loop above only checks as mirrored.
        assertTrue(SgipSession.matchesSessionType("session.client.transmitter", 3) && SgipSession.matchesSessionType("session.server.receiver", 4)
                && SgipSession.matchesSessionType("session.server.receiver", 5) && !SgipSession.matchesSessionType("session.client.transmitter", 4));
    }
}
