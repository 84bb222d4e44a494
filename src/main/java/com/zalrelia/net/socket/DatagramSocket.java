/*
 * Public datagram socket front end that delegates its work to an implementation made by one
 * process-wide factory, which must be installed with setDatagramSocketImplFactory before any
 * socket is constructed. Construction runs the security manager's listen check, creates the
 * implementation and binds it to the given port and address. receive and send forward to that
 * implementation, and send first checks permission for non-multicast destinations.
 */
package com.zalrelia.net.socket;

import com.zalrelia.net.spi.datagram.DatagramSocketImplFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class DatagramSocket {
    private static DatagramSocketImplFactory datagramSocketImplFactory;
    private AbstractSocketImpl impl;
    private int timeout = -1;
    private boolean connected = false;
    private boolean closed = false;

    public DatagramSocket() throws SocketException {
        this(0, null);
    }

    public DatagramSocket(int port, InetAddress address) throws SocketException {
        // A null address falls back to AddressDefaults.defaultAddress, and the no-argument
        // constructor passes port 0 and null, so it binds port 0 on that default.
        this(new InetSocketAddress((address != null ? address : AddressDefaults.defaultAddress), port));
    }

    private DatagramSocket(SocketAddress address) throws SocketException {
        final InetSocketAddress socketAddress = (InetSocketAddress)address;
        final SecurityManager securityManager;
        if((securityManager = System.getSecurityManager()) != null) {
            securityManager.checkListen(socketAddress.getPort());
        }
        // Without a factory no socket can be built, so construction fails with SocketException
        // rather than leaving impl null.
        if(datagramSocketImplFactory != null) {
            this.impl = datagramSocketImplFactory.createDatagramSocketImpl();
            socketAddress.getAddress();
            this.impl.bind(socketAddress.getPort(), socketAddress.getAddress());
        }
        else {
            throw new SocketException("No DatagramSocketFactory set");
        }
    }
    
    public final boolean isClosed() {
        return closed;
    }
    
    public final void close() {
        // The flag is set before delegating, so isClosed reports true even if impl.close throws.
        closed = true;
        impl.close();
    }
    
    public final synchronized void receive(DatagramPacket packet)
    throws SocketException, SocketTimeoutException {
        impl.receive(packet);
        final SecurityManager securityManager;
        if((securityManager = System.getSecurityManager()) != null) {
            // received packets are not checked
        }
    }
    
    public final void send(DatagramPacket packet) 
    throws SocketException {
        SecurityManager securityManager;
        if((securityManager = System.getSecurityManager()) != null) {            
            final InetAddress inetAddress;
            if((inetAddress = packet.getAddress()).isMulticastAddress() == false) {
                securityManager.checkConnect(inetAddress.getHostAddress(), packet.getPort());
            }
        }
        impl.send(packet);
    }
    
    public static synchronized void setDatagramSocketImplFactory(DatagramSocketImplFactory factory) 
    throws SocketException {
        // Installing is once-only: a second call throws before the security check, and existing
        // sockets keep the implementations they were constructed with.
        if(datagramSocketImplFactory != null) { 
            throw new SocketException("System wide DatagramSocketImplFactory already defined");
        }
        SecurityManager securityManager;
        if((securityManager = System.getSecurityManager()) != null) {
            securityManager.checkSetFactory();
        }
        datagramSocketImplFactory = factory;
    }
}
