/*
 * Client socket front end whose work is done by a SocketImpl from a once-only process-wide factory
 * or, without one, a DefaultSocketImpl. The connecting constructor creates the implementation,
 * binds and connects it when addresses are given, and closes it again if either step fails. The
 * streams and close then go to that same object.
 */
package com.zalrelia.net.socket;

import com.zalrelia.net.spi.socket.SocketImplFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

public final class Socket2 {
    private static SocketImplFactory socketImplFactory;
    private SocketImpl impl;

    /**
     * Only picks the implementation; create is left to the connecting constructor, so a socket
     * made here holds an implementation that was never created.
     */
    public Socket2() {
        if(socketImplFactory != null) {
            impl = socketImplFactory.createSocketImpl();
        }
        else {
            impl = new DefaultSocketImpl();
        }
    }

    public Socket2(InetAddress remote_address, int remote_port, InetAddress local_address, int local_port) 
    throws IOException {
        this(remote_address, remote_port, local_address, local_port, true);
    }

    private Socket2(InetAddress remote_address, int remote_port, InetAddress local_address, int local_port, boolean stream)
    throws IOException {
        this();
        // The default constructor always assigns impl, so this triggers only when a factory
        // returns null.
        if(impl == null) {
            throw new IOException("Cannot initialize Socket implementation");
        }
        final SecurityManager securityManager;
        if((securityManager = System.getSecurityManager()) != null && remote_address != null) {
            // The check uses the remote host name, which can involve a reverse lookup, and it is
            // skipped when no remote address is given.
            securityManager.checkConnect(remote_address.getHostName(), remote_port);
        }
        impl.create();
        // completed becomes true only after bind and connect both succeed. Otherwise the finally
        // block closes the implementation and ignores any error from close, so the caller sees the
        // original bind or connect exception.
        boolean completed = false;
        try {
            if(local_address != null) {
                impl.bind(local_address, local_port);
            }
            if(remote_address != null) {
                impl.connect(remote_address, remote_port);
            }
            completed = true;
        }
        finally {
            if(!completed) {
                try {
                    impl.close();
                }
                catch(Exception ignored) {
                }
            }
        }
    }

    public final InetAddress getLocalAddress() {
        // the local address is not provided; always null
        if(impl != null) {
            return null;
        }        
        return null;
    }
    
    public final int getLocalPort() {
        // the local port is not provided; 0 once a socket exists
        if(impl != null) {
            return 0;
        }        
        return -1;        
    }
    
    public final InputStream getInputStream() 
    throws IOException {
        if(impl != null) {
            return impl.getInputStream();
        }        
        throw new IOException("Not connected");
    }
    
    public final OutputStream getOutputStream() 
    throws IOException {
        if(impl != null) {
            return impl.getOutputStream();
        }        
        throw new IOException("Not connected");
    }

    public final void setSoLinger(boolean on, int linger) 
    throws SocketException {
        // The impl check comes before the argument check, so a missing implementation is reported
        // as SocketException even when linger is negative.
        if(impl == null) {
            throw new SocketException("No socket created");
        }
        if(linger < 0) {
            throw new IllegalArgumentException("SO_LINGER must be >= 0");
        }
    }
    
    public final synchronized void setSoTimeout(int timeout) 
    throws SocketException {
        if(impl == null) {
            throw new SocketException("Not connected");
        }
        if(timeout < 0) {
            throw new IllegalArgumentException("SO_TIMEOUT value must be >= 0");
        }
    }

    public final synchronized void close() 
    throws SocketException {
        if(impl != null) {
            impl.close();
        }
    }
    
    public final String toString() {
        // StringBuffer.append(Object) writes "null" when impl is null, so this does not throw.
        return new StringBuffer().append("Socket ").append(impl).toString();
    }    
    
    public static synchronized void setSocketImplFactory(SocketImplFactory factory) 
    throws SocketException {
        // Checks run in order: an existing factory, then the security manager, then a null
        // argument, so a rejected null never takes the once-only slot.
        if(socketImplFactory != null) {
            throw new SocketException("SocketImplFactory already defined");
        }
        final SecurityManager securityManager;
        if((securityManager = System.getSecurityManager()) != null) {
            securityManager.checkSetFactory();
        }
        if(factory == null) {
            throw new SocketException("SocketImplFactory cannot be null");
        }
        socketImplFactory = factory;
    }
}
