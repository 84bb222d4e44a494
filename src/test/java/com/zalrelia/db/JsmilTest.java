package com.zalrelia.db;

import static com.zalrelia.db.Examples.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.center.AssistantOwner;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.message.Envelope;

/**
 * conf/examples/jsmil.xml against MariaDB (gateways jsmil, jsmil2, jsmil3): a submit row naming a
 * folder of files is picked up, dumped and marked with its result; a message routed into the
 * gateway becomes a deliver row whose files column names a folder holding its content. Text files
 * are UTF-8 both ways; jsmil3 also keeps the text in its message column, and a row with only a
 * message is sent with that text.
 */
class JsmilTest
{
    @TempDir
    Path dir;

    @Test
    void submitRowWithFilesIsDumpedAndMarkedAndRoutedMessageIsInsertedWithItsFile() throws Exception
    {
        String[] kinds = { "jsmil", "jsmil2", "jsmil3" };
        for (String kind : kinds)
            drop(kind + "_submit", kind + "_deliver");
        AssistantOwner center = start("jsmil.xml", dir);
        assertNotNull(center);
        try
        {
            for (int i = 0; i < kinds.length; i++)
            {
                String kind = kinds[i];
                Path files = Files.createDirectories(dir.resolve("work/jsmil").resolve(kind).resolve("m1"));
                Files.writeString(files.resolve("hello.txt"), "hello " + kind + " 第二条");
                awaitSessions(center, kind, 2);
                update("INSERT INTO " + kind + "_submit (sourcePeer, destinationPeers, subject, files) VALUES (?, ?, ?, ?)",
                        "10658000", "13900001111", "greeting", "m1");
                await(() -> dumped(dir, kind + ".txt").contains("text = hello " + kind + " 第二条"));
                await(() -> "0".equals(query("SELECT result FROM " + kind + "_submit WHERE files = ?", "m1")));

                String destination = "139" + i + "0002222";
                Envelope routed = message("m" + i, "10658000", destination, "");
                routed.getBody().setCharset(SmsCharsetType.UNICODE);
                routed.getBody().setContent(Unicoder.toUcs2Bytes("to " + kind + " 第二条"));
                assertTrue(center.findGateway("sp").inputMessage(routed, 0));
                await(() -> query("SELECT files FROM " + kind + "_deliver WHERE destinationPeers = ?", destination) != null);
                Path written = dir.resolve("work/jsmil").resolve(kind)
                        .resolve(query("SELECT files FROM " + kind + "_deliver WHERE destinationPeers = ?", destination));
                assertEquals("to " + kind + " 第二条", Files.readString(written.resolve("part0.txt")));
            }
            assertEquals("to jsmil3 第二条", query("SELECT message FROM jsmil3_deliver WHERE destinationPeers = ?", "13920002222"));
            update("INSERT INTO jsmil3_submit (sourcePeer, destinationPeers, message) VALUES (?, ?, ?)",
                    "10658000", "13900001111", "只有消息");
            await(() -> dumped(dir, "jsmil3.txt").contains("text = 只有消息"));
        }
        finally
        {
            center.shutdown();
        }
    }
}
