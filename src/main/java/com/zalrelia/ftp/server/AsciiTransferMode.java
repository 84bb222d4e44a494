/*
 * Provides the ASCII transfer mode by wrapping each data socket's raw streams in AsciiInputStream
 * or AsciiOutputStream; the constructor registers the mode with the base class as "ascii" with
 * code 'A'.
 */
package com.zalrelia.ftp.server;

import com.zalrelia.io.ascii.AsciiInputStream;
import com.zalrelia.io.ascii.AsciiOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class AsciiTransferMode extends TransferMode {

    public final InputStream createInputStream(Socket s)
            throws IOException {
        return new AsciiInputStream(s.getInputStream());
    }

    public final OutputStream createOutputStream(Socket s)
            throws IOException {
        return new AsciiOutputStream(s.getOutputStream());
    }

    public AsciiTransferMode() {
        super("ascii", 'A');
    }

}
