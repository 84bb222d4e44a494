/*
 * Drives two SMGP gateways end to end through a center started from an edited example
 * configuration, then checks the byte layout of each SMGP packet. The end-to-end tests rewrite the
 * example XML with example(), start the center, and wait until both sides report their links. They
 * then dispatch envelopes through one side and judge the outcome only from the dump files and the
 * log text. The layout tests write one packet through an SmgpConnection into an in-memory Bytes
 * adapter, check the frame size and its 12-byte header, and decode it with a second connection of
 * the same version. The digest helper serves both the raw 3.0 login and the authenticator check.
 */
package com.zalrelia.smgp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.zalrelia.Codec;
import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;
import com.zalrelia.net.socket.SocketConnection;
import com.zalrelia.packet.Packet;

/**
 * SMGP 2.0 and 3.0 between an ISMG-side and an SP-side gateway of a center started from
 * conf/examples/smgp.xml and smgp3.xml: Submit, Deliver and report, Active_Test, Exit, a refused
 * login, the "118" rule of the 3.0 sessions on the wire; then each packet's layout and the digest.
 */
class SmgpTest extends Loopback
{
    /** An example with the given ISMG port, a free admin port, the dumps in dir and the replacements made. */
    File example(String name, int port, String... replacements) throws Exception
    {
        // The regex sets every port attribute of the form 889 plus one digit to the given port.
        // The work path prefix is swapped for the test's own dir, so dump files are written there.
        String text = config(name).replaceAll("port=\"889\\d\"", "port=\"" + port + "\"")
                .replace("conf/examples/work/", dir.toString() + "/");
        // Replacements come in pattern/replacement pairs applied in order with replaceAll, so
        // patterns are regexes and replacements may use group references such as $1. An odd count
        // makes replacements[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2)
            text = text.replaceAll(replacements[i], replacements[i + 1]);
        // The edited text is written under the same name inside dir, and Center.start loads that
        // file.
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Each job holds the config, the ISMG dump, the SP dump and the expected session count per
     * side, split on ':'. The 2.0 example expects 2 sessions per gateway and the 3.0 one expects
     * 1.
     */
    @ParameterizedTest
    @ValueSource(strings = { "smgp.xml:smgp-ismg.txt:smgp-sp.txt:2", "smgp3.xml:smgp3-ismg.txt:smgp3-sp.txt:1" })
    void submitIsAnsweredWithAnIdAndDumpedDeliverAndReportComeBack(String job) throws Exception
    {
        String[] names = job.split(":");
        int sessions = Integer.parseInt(names[3]);
        AssistantOwner center = (AssistantOwner) Center.start(example(names[0], freePort()));
        assertNotNull(center);
        try
        {
            GatewayBase ismg = center.findGateway("ismg"), sp = center.findGateway("sp");
            // Nothing is dispatched until both gateways report the full session count, so the
            // Submit cannot be sent before a link exists.
            await(() -> links(ismg) == sessions && links(sp) == sessions, "SP logged in to the ISMG");

            Envelope mt = message("mt1", "10658000", "13900001111", "hello ismg");
            mt.setNeedReport(true);
            assertTrue(sp.dispatch(mt));
            await(() -> dump(names[1]).contains("hello ismg"), "Submit dumped on the ISMG side");
            // The 20-character word after "message id = " in the ISMG dump is the id the ISMG
            // assigned. It is reused below to build the report and to match log lines.
            Matcher id = Pattern.compile("message id = (\\w{20})").matcher(dump(names[1]));
            // id.find() has to succeed here, because the lambdas below call id.group(1). On
            // failure the assertion prints the whole dump.
            assertTrue(id.find() && dump(names[1]).contains("destination[0] = 13900001111"), dump(names[1]));
            // The SP logs mt1 as waiting under the ISMG's id, which shows the Submit_Resp carried
            // that id back to the SP.
            await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"),
                    "Submit_Resp gave the SP the ISMG's message id");

            assertTrue(ismg.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
            await(() -> dump(names[2]).contains("hello sp"), "MO Deliver dumped on the SP side");
            assertTrue(dump(names[2]).contains("source = 13900002222"), dump(names[2]));

            Envelope report = message("rp1", "10658000", "13900001111", "");
            report.setReport(true);
            // The report is linked to mt1 only through the id read from the ISMG dump.
            report.getAddressInfo().setMessageId(id.group(1));
            report.getReportStatus().setStat("DELIVRD");
            assertTrue(ismg.dispatch(report));
            await(() -> dump(names[2]).contains("message(mt1)"), "report Deliver paired with mt1 and dumped");
            // "reported(R," followed by the id shows that the SP matched the report to mt1.
            assertTrue(log().contains("Message(mt1)@sp : reported(R," + id.group(1)), log());

            // a report for no message is kept; the same report again is refused with status 1
            for (int i = 0; i < 2; i++)
                assertTrue(ismg.dispatch(receipt("ABCDEF0123456789ABCD", "13900001111")));
            // The same receipt id is dispatched twice, and the test waits for the ISMG side to log
            // a failed report with status 1.
            await(() -> log().contains("Message(null)@ismg : report failed(1) !"), "the second report is answered as not taken");
        }
        finally
        {
            // Shutting down in finally stops the center even after a failed assertion, so its
            // ports are released.
            center.shutdown();
        }
    }

    @Test
    void activeTestKeepsTheLink() throws Exception
    {
        // every packet timeout is 5 s: only the Active_Tests each second keep the links
        AssistantOwner center = (AssistantOwner) Center.start(example("smgp.xml", freePort(),
                "<timeout packet=\"60\"/>", "<timeout packet=\"5\"/>", "passive=\"30\" initiative=\"10\"", "passive=\"5\" initiative=\"1\""));
        assertNotNull(center);
        try
        {
            GatewayBase ismg = center.findGateway("ismg"), sp = center.findGateway("sp");
            await(() -> links(ismg) == 2 && links(sp) == 2, "linked");
            // The 8 s sleep outlasts the 5 s packet timeout, so a link with no traffic would have
            // been ended by then.
            Thread.sleep(8000);
            // 4 is the two links of each side counted before the sleep. A link that dropped and
            // logged in again would leave the count unchanged, which is why the log is also
            // searched for the timeout text.
            assertEquals(4, links(ismg) + links(sp), "the links outlived the packet timeouts");
            assertFalse(log().contains("for a long time"), "no timeout ended a link");
        }
        finally
        {
            center.shutdown();
        }
    }

    /**
     * The first pair deletes each enquire element together with its leading whitespace. The second
     * captures the client.transmitter session up to its packet="60" and writes it back as $1
     * followed by message="3".
     */
    @Test
    void anIdleSessionSendsExitTheIsmgAnswersAndTheSpLogsInAgain() throws Exception
    {
        // without Active_Test the SP's transmitter sees no message for 3 s and sends Exit
        AssistantOwner center = (AssistantOwner) Center.start(example("smgp.xml", freePort(), "\\s*<enquire [^>]*/>", "",
                "(<session type=\"client.transmitter\"[^>]*>\\s*<timeout packet=\"60\")", "$1 message=\"3\""));
        assertNotNull(center);
        try
        {
            // found() takes a regex, so the unknown session name in the brackets is matched with
            // \w+.
            await(() -> found("SMGPSession\\(sp\\.session\\[\\w+\\]\\)\\.logout : exit response was received !"),
                    "the idle SP transmitter sent Exit and the ISMG answered");
            // Splitting with limit -1 gives one more piece than there are matches, so more than 2
            // pieces means at least two transmitter connects: the first login and the one after
            // Exit.
            await(() -> log().split("session\\(session.client.transmitter\\) was connected !", -1).length > 2,
                    "the SP's transmitter logged in again");
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aWrongPasswordIsRefusedWithStatus21AndNothingGoesThrough() throws Exception
    {
        AssistantOwner center = (AssistantOwner) Center.start(example("smgp.xml", freePort(),
                "(?s)(<gateway name=\"sp\".*?)<password>secret</password>", "$1<password>wrong</password>"));
        assertNotNull(center);
        try
        {
            await(() -> found("SMGPSession\\(ismg\\.session\\[\\w+\\]\\)\\.accept : invalid status\\(21\\) !"), "ISMG logs the refusal");
            // The SP's log line carries the text ErrorCodes.describe gives for 21, the status the
            // ISMG logged.
            await(() -> found("SMGPSession\\(sp\\.session\\[\\w+\\]\\)\\.login : " + ErrorCodes.describe(21) + " !"), "SP logs status 21");
            // dispatch accepts the message even with no link. The 3 s wait then shows that no
            // session formed and that the ISMG dump stayed empty.
            assertTrue(center.findGateway("sp").dispatch(message("mt1", "10658000", "13900001111", "hello ismg")));
            Thread.sleep(3000);
            assertEquals(0, links(center.findGateway("ismg")) + links(center.findGateway("sp")));
            assertEquals("", dump("smgp-ismg.txt"));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void theSmgp3SessionsPrefix118ToADeliveredNumberOnTheWire() throws Exception
    {
        int port = freePort();
        // The first pattern removes the whole sp gateway and the second the dump assistant whose
        // source is sp, so the socket below is the ISMG's only client.
        AssistantOwner center = (AssistantOwner) Center.start(example("smgp3.xml", port,
                "(?s)<gateway name=\"sp\".*?</gateway>", "", "<assistant type=\"router.dump\" source=\"sp\"[^>]*/>", ""));
        assertNotNull(center);
        // The socket opens only after the ISMG logs that it listens on the chosen port; connecting
        // earlier could be refused.
        await(() -> log().contains("listening on socket(127.0.0.1:" + port + ")"), "ISMG listening");
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            // an SP of our own logs in as a 3.0 transceiver
            SmgpConnection link = new SmgpConnection(0x30);
            link.setAdapter(new SocketConnection(socket));
            Codec time = new Codec();
            SMGPLogin login = new SMGPLogin();
            login.sequence = 1; login.clientId = "sp1"; login.loginMode = 2; login.version = 0x30;
            // The timestamp field and the digest both come from the same Codec instance, one from
            // its bytes and one from its timestamp string, so they describe the same moment.
            login.timestamp = Codec.decodeInt(time.toBytes());
            login.authenticatorClient = digest("sp1", "secret", time.getTimestamp());
            link.write(login);
            // Status 0 is expected for sp1 with password secret, and the ISMG's link count must
            // then reach 1.
            assertEquals(0, ((LoginResponse) link.read()).status);

            GatewayBase ismg = center.findGateway("ismg");
            await(() -> links(ismg) == 1, "ISMG accepted the SP");
            assertTrue(ismg.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
            assertTrue(ismg.dispatch(message("mo2", "10690001", "10658000", "from 106")));
            // Each expected string is source, destination and text joined by spaces. Source
            // 13900002222 arrives as 11813900002222, while 10690001 arrives unchanged.
            for (String expected : new String[] { "11813900002222 10658000 hello sp", "10690001 10658000 from 106" })
            {
                Packet packet;
                // Active_Test packets may come before a Deliver. Each is answered with its own
                // sequence and skipped.
                while ((packet = link.read()) instanceof ActiveTest)
                    link.write(new ActiveTestResponse(packet.sequence));
                Deliver3 deliver = (Deliver3) packet;
                assertEquals(expected, deliver.srcTermId + " " + deliver.destTermId + " " + new String(deliver.msgContent));
                // Each Deliver is acknowledged with its own sequence and msgId before the next
                // packet is read.
                DeliverResponse answer = new DeliverResponse(deliver.sequence);
                answer.msgId = deliver.msgId;
                link.write(answer);
            }
        }
        finally
        {
            center.shutdown();
        }
    }

    /** MD5 of account, 7 zero bytes, password and the MMDDhhmmss timestamp. */
    static byte[] digest(String account, String password, String timestamp) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(account.getBytes(StandardCharsets.US_ASCII));
        // All parts are encoded as US-ASCII. For example, "900001", seven zeros, "secret" and a
        // 10-character timestamp make a 29-byte MD5 input.
        bytes.write(new byte[7]);
        bytes.write(password.getBytes(StandardCharsets.US_ASCII));
        bytes.write(timestamp.getBytes(StandardCharsets.US_ASCII));
        return MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
    }

    @Test
    void theLoginDigestIsMd5OfAccountSevenZerosPasswordAndTimestamp() throws Exception
    {
        Path user = dir.resolve("user.xml");
        Files.writeString(user, "<user name=\"sp1\"><account>900001</account><password>secret</password></user>");
        // The expected digests use the account 900001 and not the user name sp1, so the
        // authenticator takes the account element.
        SmgpAuthenticator profile = new SmgpAuthenticator(Config.load(user.toFile()));
        Codec time = new Codec();
        time.setTimestamp(1217082045);
        assertArrayEquals(digest("900001", "secret", "1217082045"), profile.computeAuthenticator(time));
        // 105000102 has only nine digits, and it must match a digest over "0105000102", so the
        // authenticator pads the timestamp to ten digits.
        time.setTimestamp(105000102);
        assertArrayEquals(digest("900001", "secret", "0105000102"), profile.computeAuthenticator(time));
    }

    /** The packet's frame in the given version, checked for its length and header, read back. */
    @SuppressWarnings("unchecked")
    static <T extends SmgpPacket> T roundTrip(int version, T packet, int bodyLength) throws Exception
    {
        // Bytes serves as the adapter: its out collects the written frame, and its in is set below
        // to feed the reader.
        Bytes bytes = new Bytes();
        SmgpConnection writer = new SmgpConnection(version);
        writer.setAdapter(bytes);
        writer.write(packet);
        ByteBuffer frame = ByteBuffer.wrap(bytes.out.toByteArray());
        // A frame is the 12 header bytes plus the body, so each caller passes a bodyLength summed
        // from the field widths.
        assertEquals(12 + bodyLength, frame.remaining(), packet.getClass().getSimpleName());
        // Packet_Length, Request_ID, Sequence_ID
        assertArrayEquals(new int[] { 12 + bodyLength, packet.commandId, packet.sequence },
                new int[] { frame.getInt(), frame.getInt(), frame.getInt() }, packet.getClass().getSimpleName());
        Bytes back = new Bytes();
        back.in = new ByteArrayInputStream(frame.array());
        // A separate reader of the same version must yield the same class and sequence. Callers
        // compare the other fields on the returned packet.
        SmgpConnection reader = new SmgpConnection(version);
        reader.setAdapter(back);
        Packet read = reader.read();
        assertEquals(packet.getClass(), read.getClass());
        assertEquals(packet.sequence, read.sequence);
        return (T) read;
    }

    /**
     * Fills any SMGPSubmit, including an SMGP3Submit, and returns the same object, so callers can
     * cast the result back to its subclass.
     */
    static SMGPSubmit submit(SMGPSubmit submit)
    {
        submit.sequence = 7; submit.msgType = 6; submit.needReport = 1; submit.priority = 3; submit.serviceId = "HELP";
        submit.feeType = "02"; submit.fixedFee = "0"; submit.feeCode = "100"; submit.msgFmt = 15;
        submit.validTime = "261217120000032+"; submit.srcTermId = "10658000"; submit.chargeTermId = "13900001111";
        submit.destTermIdCount = 2; submit.destTermIds = new String[] { "13900001111", "13900002222" };
        submit.msgContent = "hello".getBytes(StandardCharsets.US_ASCII); submit.msgLength = 5; submit.reserve = "19751204";
        return submit;
    }

    static String fields(SMGPSubmit s)
    {
        // Joins the fields with '|' so a whole decoded Submit is compared in one assertEquals.
        // atTime is never set here and reads back as an empty string, which gives the "||" in the
        // expected text.
        return String.join("|", "" + s.msgType, "" + s.needReport, "" + s.priority, s.serviceId, s.feeType, s.fixedFee, s.feeCode,
                "" + s.msgFmt, s.validTime, s.atTime, s.srcTermId, s.chargeTermId, String.join(",", s.destTermIds),
                new String(s.msgContent, StandardCharsets.US_ASCII), s.reserve);
    }

    static Deliver deliver(Deliver deliver)
    {
        // msgLength is set to 4 to match the four content bytes.
        deliver.sequence = 9; deliver.msgId = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }; deliver.msgFmt = 8;
        deliver.receiveTime = "20261217120000"; deliver.srcTermId = "13900002222"; deliver.destTermId = "10658000";
        deliver.msgContent = new byte[] { 0x4F, 0x60, 0x59, 0x7D }; deliver.msgLength = 4;
        return deliver;
    }

    @Test
    void everyPacketEncodesAndDecodesInItsSmgp2And3Layout() throws Exception
    {
        SMGPLogin login = new SMGPLogin();
        login.sequence = 1; login.clientId = "sp1"; login.loginMode = 2; login.timestamp = 1217082045; login.version = 0x30;
        login.authenticatorClient = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        // 8 + 16 + 1 + 4 + 1 = 30 body bytes: clientId, authenticator, loginMode, timestamp and
        // version.
        SMGPLogin logged = roundTrip(0x13, login, 8 + 16 + 1 + 4 + 1);
        // The packet's own version 0x30 reads back as 48 even though the connection is 0x13, so
        // the field is written as set.
        assertEquals("sp1 2 1217082045 48", logged.clientId + " " + logged.loginMode + " " + logged.timestamp + " " + logged.version);
        assertArrayEquals(login.authenticatorClient, logged.authenticatorClient);
        LoginResponse refused = new LoginResponse(1);
        refused.status = 21; refused.authenticatorServer = login.authenticatorClient; refused.version = 0x13;
        LoginResponse answer = roundTrip(0x13, refused, 4 + 16 + 1);
        // The response version 0x13 reads back as 19.
        assertEquals("21 19", answer.status + " " + answer.version);
        assertArrayEquals(login.authenticatorClient, answer.authenticatorServer);

        String expected = "6|1|3|HELP|02|0|100|15|261217120000032+||10658000|13900001111|13900001111,13900002222|hello|19751204";
        // 114 fixed bytes, 21 per destination (2 here) and 5 content bytes make a 161-byte body.
        assertEquals(expected, fields(roundTrip(0x13, submit(new SMGPSubmit()), 114 + 2 * 21 + 5)));
        assertEquals(3, saved(submit(new SMGPSubmit()), new SMGPSubmit()).priority, "the queue-saved form keeps the priority");
        // 3.0: the same body, then link_id (tag 3), submit_msg_type (11) and, for types 13 and 15, deal_result (12)
        SMGP3Submit submit3 = (SMGP3Submit) submit(new SMGP3Submit());
        submit3.linkId = "L1234"; submit3.submitMsgType = 13; submit3.dealResult = 1;
        // Each TLV costs 4 bytes plus its value. "L1234" adds 9 and each one-byte field adds 5, so
        // the body is 161 + 19 = 180.
        SMGP3Submit submitted3 = roundTrip(0x30, submit3, 114 + 2 * 21 + 5 + (4 + 5) + (4 + 1) + (4 + 1));
        assertEquals(expected + " L1234 13 1", fields(submitted3) + " " + submitted3.linkId + " " + submitted3.submitMsgType + " " + submitted3.dealResult);
        submit3.linkId = null; submit3.submitMsgType = 2;
        // With linkId null and type 2, only submit_msg_type is written (4 + 1). deal_result is
        // left out because type 2 is neither 13 nor 15, and linkId reads back null.
        SMGP3Submit plain3 = roundTrip(0x30, submit3, 114 + 2 * 21 + 5 + 5);
        assertEquals("null 2", plain3.linkId + " " + plain3.submitMsgType);

        SubmitResponse submitted = new SubmitResponse(7);
        submitted.msgId = new byte[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 }; submitted.status = 39;
        // A 10-byte msgId followed by a 4-byte status.
        SubmitResponse submitAnswer = roundTrip(0x13, submitted, 10 + 4);
        assertArrayEquals(submitted.msgId, submitAnswer.msgId);
        assertEquals(39, submitAnswer.status);
        DeliverResponse delivered = new DeliverResponse(9);
        delivered.msgId = submitted.msgId; delivered.status = 1;
        assertEquals(1, roundTrip(0x13, delivered, 10 + 4).status);

        // 10 + 1 + 1 + 14 + 21 + 21 + 1 fixed bytes, then the 4 content bytes, make 73.
        Deliver mo = roundTrip(0x13, deliver(new Deliver()), 10 + 1 + 1 + 14 + 21 + 21 + 1 + 4);
        assertEquals("0 8 20261217120000 13900002222 10658000 4", mo.isReport + " " + mo.msgFmt + " " + mo.receiveTime + " "
                + mo.srcTermId + " " + mo.destTermId + " " + mo.msgLength);
        assertArrayEquals(new byte[] { 0x4F, 0x60, 0x59, 0x7D }, mo.msgContent);
        // a status report: "id:" and the 10-byte id of the Submit, then the text fields
        Deliver report = deliver(new Deliver());
        report.isReport = 1; report.reportId = submitted.msgId; report.stat = "DELIVRD"; report.errCode = "000";
        report.submitDate = "2612171200"; report.doneDate = "2612171201";
        report.msgContent = "hello".getBytes(StandardCharsets.US_ASCII);
        String text = "sub:001 dlvrd:001 submit_date:2612171200 done_date:2612171201 stat:DELIVRD err:000 txt:hello";
        // The content is 13 bytes ("id:" plus the 10-byte id) followed by the text. Although sub,
        // dlvrd and msgFmt are never set here, they read back as 001, 001 and 0.
        Deliver reported = roundTrip(0x13, report, 10 + 1 + 1 + 14 + 21 + 21 + 1 + 13 + text.length());
        assertArrayEquals(submitted.msgId, reported.reportId);
        assertEquals("1 0 DELIVRD 000 2612171200 2612171201 001 001", reported.isReport + " " + reported.msgFmt + " " + reported.stat + " "
                + reported.errCode + " " + reported.submitDate + " " + reported.doneDate + " " + reported.sub + " " + reported.dlvrd);
        // 3.0: 8 reserved bytes after the body, then the TLVs
        Deliver3 mo3 = (Deliver3) deliver(new Deliver3());
        mo3.linkId = "L9"; mo3.submitMsgType = 15; mo3.dealResult = 2;
        // The same 73 bytes and 8 reserved bytes, then "L9" (4 + 2) and two one-byte TLVs (4 + 1
        // each), make 97.
        Deliver3 delivered3 = roundTrip(0x30, mo3, 10 + 1 + 1 + 14 + 21 + 21 + 1 + 4 + 8 + (4 + 2) + (4 + 1) + (4 + 1));
        assertEquals("13900002222 L9 15 2", delivered3.srcTermId + " " + delivered3.linkId + " " + delivered3.submitMsgType + " " + delivered3.dealResult);

        // These carry only the header, so each frame is 12 bytes.
        roundTrip(0x13, new ActiveTest(), 0);
        roundTrip(0x13, new ActiveTestResponse(3), 0);
        roundTrip(0x13, new SMGPExit(), 0);
        roundTrip(0x13, new ExitResponse(4), 0);
        // Query and its response (nothing sends or answers them; their fields are private)
        SMGPQuery query = new SMGPQuery();
        query.sequence = 5;
        // 8 + 1 + 10 = 19 bytes for the request. The response has the same 19 plus four 8-byte
        // fields (32).
        roundTrip(0x13, query, 8 + 1 + 10 + 8);
        SMGPQueryResponse counts = new SMGPQueryResponse();
        counts.sequence = 5;
        roundTrip(0x13, counts, 8 + 1 + 10 + 8 * 4);
    }
}
