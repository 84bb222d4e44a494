package com.zalrelia.db;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;

/**
 * What the database gateway tests share: the MariaDB of the examples (database and user
 * "zalrelia" on 127.0.0.1, as .ci/run makes them), a center started from an example config with
 * its admin port and work files moved into the test's folder.
 */
final class Examples
{
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/zalrelia";

    static Connection connect() throws Exception
    {
        return DriverManager.getConnection(URL, "zalrelia", "zalrelia");
    }

    /** Drops the tables, so that the sessions create them again. */
    static void drop(String... tables) throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement())
        {
            for (String table : tables)
                s.execute("DROP TABLE IF EXISTS " + table);
        }
    }

    static int update(String sql, Object... values) throws Exception
    {
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
                s.setObject(i + 1, values[i]);
            return s.executeUpdate();
        }
    }

    /** The first column of the first row, as text; null without a row (or no table yet). */
    static String query(String sql, Object... values)
    {
        try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
                s.setObject(i + 1, values[i]);
            try (ResultSet r = s.executeQuery())
            {
                return r.next() ? r.getString(1) : null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Starts conf/examples/name from dir, its admin url on a free port, its work files in dir/work. */
    static AssistantOwner start(String name, Path dir) throws Exception
    {
        String text = Loopback.config(name).replace("conf/examples/work/", dir.resolve("work") + "/");
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), text);
        return (AssistantOwner) Center.start(file);
    }

    /** The dump file dir/work/file so far (in the charset the dump router writes), "" before there is one. */
    static String dumped(Path dir, String file)
    {
        return Loopback.read(dir.resolve("work").resolve(file), Charset.defaultCharset());
    }

    static Envelope message(String id, String source, String destination, String text)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id);
        envelope.setSourceAddress(source);
        envelope.addDestination(destination);
        MessageBuilder body = new MessageBuilder();
        body.setContent(text.getBytes(StandardCharsets.US_ASCII));
        envelope.setBody(body);
        return envelope;
    }

    /** Waits until the gateway's sessions have logged in to the database. */
    static void awaitSessions(AssistantOwner center, String gateway, int count) throws InterruptedException
    {
        ManagerGateway manager = (ManagerGateway) center.findGateway(gateway);
        await(() -> manager.getSessionCount() == count);
    }

    /** Waits up to 30 s (the tables are polled every 5 s). */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        Loopback.await(condition, null);
    }
}
