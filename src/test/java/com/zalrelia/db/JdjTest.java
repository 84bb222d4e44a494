/*
 * Loads the jdj schema and its procedures into the database, then starts the center and feeds four
 * text queries into gateway sp. Each answer is read back from the jdj.txt dump by the destination
 * it was sent to. Score and archive queries must carry stored data, and any other text gets the
 * help reply.
 */
package com.zalrelia.db;

import static com.zalrelia.db.Examples.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.center.AssistantOwner;

/**
 * conf/examples/jdj.xml with conf/examples/jdj.sql against MariaDB: GKFS and GKDA queries are
 * answered with what the stored procedures return, anything else with the help text.
 */
class JdjTest
{
    @TempDir
    Path dir;

    /** The dump entry of the answer sent to destination, "" while there is none. */
    String answer(String destination)
    {
        // Splitting the dump on "message(" gives one chunk per entry, and the first chunk naming
        // the destination is returned; for example, answer("13900000004") yields the help entry.
        for (String entry : dumped(dir, "jdj.txt").split("message\\("))
            if (entry.contains("destination[0] = " + destination))
                return entry;
        return "";
    }

    @Test
    void answersScoresArchiveAndHelp() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            // Whole-line comments are stripped first, so a semicolon inside a comment cannot split
            // a statement. The text is then split only where a semicolon ends a line, and a
            // semicolon elsewhere stays inside its statement.
            String sql = Files.readString(Path.of("conf/examples/jdj.sql")).replaceAll("(?m)^--.*$", "");
            for (String statement : sql.split(";\\s*\\n"))
                if (statement.trim().length() > 0)
                    s.execute(statement);
        }
        AssistantOwner center = start("jdj.xml", dir);
        assertNotNull(center);
        try
        {
            // Queries are fed only after the gateway reports both sessions logged in.
            awaitSessions(center, "jdj", 2);
            assertTrue(center.findGateway("sp").inputMessage(message("q1", "13900000001", "10660001", "GKFS12345678"), 0));
            // The lowercase keyword checks that gkda is matched regardless of case.
            assertTrue(center.findGateway("sp").inputMessage(message("q2", "13900000002", "10660001", "gkda12345678"), 0));
            assertTrue(center.findGateway("sp").inputMessage(message("q3", "13900000003", "10660001", "GKFS87654321"), 0));
            assertTrue(center.findGateway("sp").inputMessage(message("q4", "13900000004", "10660001", "SCORE PLEASE"), 0));
            // Only the help answer to q4 is awaited, and the three answers fed before it are read
            // right after.
            await(() -> answer("13900000004").length() > 0);

            String scores = answer("13900000001");
            assertTrue(scores.contains("118") && scores.contains("135") && scores.contains("126")
                    && scores.contains("241") && scores.contains("620"), scores);
            // The answer carries the name taken from jdj_kaohao instead of the bare exam number.
            assertFalse(scores.contains("12345678"), "named from jdj_kaohao: " + scores);
            String archive = answer("13900000002");
            assertTrue(archive.contains("Peking University") && archive.contains("Computer Science")
                    && archive.contains("2003-07-25"), archive);
            String unnamed = answer("13900000003");
            // This number has no name, so the answer shows it in parentheses instead.
            assertTrue(unnamed.contains("(87654321)") && unnamed.contains("510"), unnamed);
            String help = answer("13900000004");
            assertTrue(help.contains("GKFS") && help.contains("GKDA") && help.contains("1.5"), help);
        }
        finally
        {
            // Shutdown in finally stops the center and its database sessions even when an
            // assertion fails.
            center.shutdown();
        }
    }
}
