/*
 * Loads an XML config from a temporary file and checks how path strings address it. A backslash
 * separates elements, and a dot comes before an attribute name. A default comes back for an absent
 * node and is written into the tree, while children are read in document order or found by an
 * attribute value.
 */
package com.zalrelia.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The path rules every part reads its settings with.
 */
class ConfigTest
{
    @TempDir
    Path dir;

    @Test
    void pathsReadTextAttributesAndWriteDefaultsBack() throws Exception
    {
        File file = dir.resolve("c.xml").toFile();
        // There are two assistant children, and only the second carries enable="false";
        // internal_retry is element text, not an attribute.
        Files.writeString(file.toPath(), "<gateway name=\"g\" closer=\"3\"><socket><remote host=\"127.0.0.1\" port=\"7890\"/></socket>"
                + "<options><internal_retry>30</internal_retry></options><assistant type=\"a\"/><assistant type=\"b\" enable=\"false\"/></gateway>");
        Config config = Config.load(file);

        assertEquals("g", config.getString("\\.name", null));
        assertEquals(3, config.getInt("\\.closer", 2));
        assertEquals("127.0.0.1", config.getString("\\socket\\remote.host", null));
        assertEquals(7890, config.getInt("\\socket\\remote.port", 0));
        assertEquals(30, config.getInt("\\options\\internal_retry", -1));

        assertEquals(60, config.getInt("\\options\\timeout", 60));
        // The getInt call above found no timeout and stored the default, so this read returns it
        // as the string "60".
        assertEquals("60", config.getString("\\options\\timeout", null), "a default is written into the tree");

        Enumeration children = config.getChildren("assistant");
        Config first = (Config) children.nextElement();
        Config second = (Config) children.nextElement();
        assertFalse(children.hasMoreElements());
        // The first assistant has no enable attribute, yet isEnabled reports true.
        assertTrue(first.isEnabled("enable"));
        assertFalse(second.isEnabled("enable"));
        assertSame(second, config.findChild("assistant", "type", "b"));
        assertNull(config.findChild("assistant", "type", "c"));
        // A file that does not exist gives null, not an exception.
        assertNull(Config.load(dir.resolve("none.xml").toFile()));
    }
}
