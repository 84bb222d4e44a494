package com.zalrelia.ftp;

import static com.zalrelia.Loopback.freePort;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.Loopback;
import com.zalrelia.center.Center;

/**
 * gateway.ftp as a server (conf/examples/ftp.xml) driven by a commons-net client, and the polling
 * clients of gateway.ftp and gateway.ftp.parlay (conf/examples/ftp-client.xml) against it.
 */
class FtpTest
{
    @TempDir
    static Path dir;

    static int ops, sp;
    static Center server;


    /** the example with its ports replaced by free ones and its files moved under dir/name */
    static File config(String example, String name) throws Exception
    {
        String text = Files.readString(Path.of("conf/examples", example))
                .replace("8088", Integer.toString(freePort())).replace("8089", Integer.toString(freePort()))
                .replace("2121", Integer.toString(ops)).replace("2122", Integer.toString(sp))
                .replace("conf/examples/work/", dir.toString() + "/");
        Files.createDirectories(dir.resolve(name));
        File file = dir.resolve(name).resolve(example).toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    static void startServer() throws Exception
    {
        ops = freePort();
        sp = freePort();
        server = Center.start(config("ftp.xml", "server"));
        assertNotNull(server);
    }

    @AfterAll
    static void stopServer()
    {
        server.shutdown();
    }

    @Test
    void serverLogsInListsUploadsDownloadsAndDeletesPassiveAndActive() throws Exception
    {
        FTPClient client = new FTPClient();
        // the SYST reply names no system type; the LIST lines are in the UNIX form
        client.configure(new FTPClientConfig(FTPClientConfig.SYST_UNIX));
        client.connect("127.0.0.1", ops);
        assertTrue(client.login("ops", "secret"), client.getReplyString());
        // the data connection goes to the client's own host only
        assertEquals(500, client.sendCommand("PORT", "127,0,0,2,39,16"), client.getReplyString());
        client.setFileType(FTP.BINARY_FILE_TYPE);
        for (boolean passive : new boolean[] { true, false })
        {
            if (passive)
                client.enterLocalPassiveMode();
            else
                client.enterLocalActiveMode();
            byte[] data = ("data " + passive + "\r\n\u0000\u00ff").getBytes(StandardCharsets.ISO_8859_1);
            assertTrue(client.storeFile("/up.bin", new ByteArrayInputStream(data)), client.getReplyString());
            assertTrue(java.util.List.of(client.listNames()).contains("up.bin"));
            assertTrue(java.util.Arrays.stream(client.listFiles()).anyMatch(f -> f.getName().equals("up.bin") && f.getSize() == data.length));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("up.bin", out), client.getReplyString());
            assertArrayEquals(data, out.toByteArray());
            assertTrue(client.deleteFile("up.bin"), client.getReplyString());
            assertFalse(java.util.List.of(client.listNames()).contains("up.bin"));
        }
        client.logout();
        client.disconnect();

        client = new FTPClient();
        client.connect("127.0.0.1", ops);
        assertFalse(client.login("ops", "wrong"));
        assertEquals(530, client.getReplyCode());
        client.disconnect();
    }

    @Test
    void clientsFetchRequestsInputMessagesAndUploadReplies() throws Exception
    {
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><orderRelationUpdateNotify>"
                + "<streamingNo>7</streamingNo><timestamp>20240101120000</timestamp><orderRelationUpdateInfo>"
                + "<SUBStreamingNo>7-1</SUBStreamingNo><userIdType>1</userIdType><userId>13900001111</userId>"
                + "<productId>P0001</productId><updateType>1</updateType></orderRelationUpdateInfo></orderRelationUpdateNotify>";
        Path home = dir.resolve("server/work/ftpd");
        Files.createDirectories(home.resolve("ops"));
        Files.createDirectories(home.resolve("sp"));
        Files.writeString(home.resolve("ops/A.REQ"), request);
        Files.writeString(home.resolve("sp/B.REQ"), request);

        Center client = Center.start(config("ftp-client.xml", "client"));
        assertNotNull(client);
        try
        {
            for (String[] job : new String[][] { { "ops/A", "sbell" }, { "sp/B", "parlay" } })
            {
                File dump = dir.resolve(job[1] + ".txt").toFile();
                await(() -> dump.length() > 0);
                String dumped = Files.readString(dump.toPath(), StandardCharsets.ISO_8859_1);
                assertTrue(dumped.contains("message(7-1) from gateway(" + job[1] + ")") && dumped.contains("13900001111")
                        && dumped.contains("OrderRelationUpdateNotify"), dumped);
                File reply = home.resolve(job[0] + ".RSP").toFile();
                await(() -> reply.isFile() && !home.resolve(job[0] + ".REQ").toFile().exists());
                String answer = Files.readString(reply.toPath());
                assertTrue(answer.contains("orderRelationUpdateNotifyReturn") && answer.contains("resultCode=\"0\"")
                        && answer.contains("<streamingNo>7</streamingNo>"), answer);
            }
        }
        finally
        {
            client.shutdown();
        }
    }

    @Test
    void clientGivesTheMessagesOfARequestItCannotAnswerOnce() throws Exception
    {
        // no streamingNo: the request is turned into a message but no reply can be made
        Path request = dir.resolve("server/work/ftpd/ops/C.REQ");
        Files.createDirectories(request.getParent());
        Files.writeString(request, "<orderRelationUpdateNotify><orderRelationUpdateInfo><SUBStreamingNo>8-1</SUBStreamingNo>"
                + "<userIdType>1</userIdType><userId>13900002222</userId><productId>P0001</productId><updateType>1</updateType>"
                + "</orderRelationUpdateInfo></orderRelationUpdateNotify>");
        Center client = Center.start(config("ftp-client.xml", "unanswered"));
        assertNotNull(client);
        try
        {
            Path dump = dir.resolve("sbell.txt");
            await(() -> !request.toFile().exists() && Loopback.read(dump, StandardCharsets.ISO_8859_1).contains("message(8-1)"));
            String dumped = Loopback.read(dump, StandardCharsets.ISO_8859_1);
            assertEquals(1, Loopback.count(dumped, "message(8-1)"), dumped);
            assertFalse(dir.resolve("server/work/ftpd/ops/C.RSP").toFile().exists());
        }
        finally
        {
            client.shutdown();
        }
    }
}
