package com.zalrelia.ftp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Image (binary) transfer mode: the socket streams as they are. Registered as "binary" with code 'I'.
 */
public final class BinaryTransferMode extends TransferMode {

    public final InputStream createInputStream(Socket s)
            throws IOException {
        return s.getInputStream();
    }

    public final OutputStream createOutputStream(Socket s)
            throws IOException {
        return s.getOutputStream();
    }

    public BinaryTransferMode() {
        super("binary", 'I');
    }

}
