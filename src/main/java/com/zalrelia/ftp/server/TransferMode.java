/*
 * Base transfer mode that holds the mode's name and returns null for both streams. Subclasses such
 * as AsciiTransferMode override the two factory methods to wrap a data socket's streams.
 */
package com.zalrelia.ftp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TransferMode {

    private String name;

    public final String getName() {
        return name;
    }

    public void finalize() {
        name = null;
    }

    public InputStream createInputStream(Socket s)
            throws IOException {
        return null;
    }

    public OutputStream createOutputStream(Socket s)
            throws IOException {
        return null;
    }

    public TransferMode(String name,
                        char transferMode) {
        this.name = name;
    }

}
