package com.zalrelia.html;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The file name a stored message part gets from its type, and the type read back from that name.
 */
class MimeTypesTest
{
    @Test
    void aPartIsWrittenUnderTheExtensionThatGivesItsTypeBack()
    {
        for (String type : new String[] { "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/plain" })
            assertEquals(type, MimeTypes.getMimeType("part0" + MimeTypes.getFileExtension(type + "; charset=UTF-8")), type);
    }
}
