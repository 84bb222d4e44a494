/*
 * Server socket front end that takes its implementation from an optional process-wide factory,
 * falling back to DefaultSocketImpl, and calls create on it at construction. The factory can be
 * replaced at any time and affects only later instances.
 */
package com.zalrelia.net.socket;

import com.zalrelia.net.spi.socket.SocketImplFactory;

public final class ServerSocket {
    private static SocketImplFactory socketImplFactory;
    private SocketImpl impl;

    public ServerSocket() {
        if(socketImplFactory != null) {
            impl = socketImplFactory.createSocketImpl();
        }
        else {
            impl = new DefaultSocketImpl();
        }
        impl.create();
    }    

    public final String toString() {
        return new StringBuffer().append("ServerSocket").append(impl.toString()).toString();
    }

    public static synchronized void setSocketImplFactory(SocketImplFactory factory) {
        socketImplFactory = factory;
    }
}
