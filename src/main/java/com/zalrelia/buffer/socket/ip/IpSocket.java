package com.zalrelia.buffer.socket.ip;

import com.zalrelia.Logger;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.codec.InternetChecksum;
import com.zalrelia.net.socket.AbstractSocketImpl;
import com.zalrelia.net.socket.DatagramSocket;
import com.zalrelia.net.spi.datagram.DatagramSocketImplFactory;
import com.zalrelia.ppp.deamon.DeamonManager;
import com.zalrelia.ppp.deamon.PacketSender;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * UDP layer over the PPP link (IP protocol 17). It is the DatagramSocketImplFactory of
 * net.socket.DatagramSocket, so those sockets bind their ports here: a datagram that arrives
 * for a bound port is queued on its socket, one for any other port is logged and dropped; a
 * datagram sent goes out from the link's local address through the sender.
 */
public final class IpSocket implements DatagramSocketImplFactory
{
    /** first port given to a socket bound to port 0 */
    private static final int FIRST_EPHEMERAL = 49152;

    private final PacketSender sender;

    /** bound port → socket */
    private final Hashtable sockets = new Hashtable();

    private int nextPort = FIRST_EPHEMERAL;

    /**
     * Installs this layer as the factory of net.socket.DatagramSocket.
     */
    public IpSocket(PacketSender sender) throws SocketException
    {
        this.sender = sender;
        DatagramSocket.setDatagramSocketImplFactory(this);
    }

    public AbstractSocketImpl createDatagramSocketImpl()
    {
        return new UdpSocketImpl(this);
    }

    /**
     * Binds the socket to the port, or to a free port from 49152 on when the port is 0.
     * @return the bound port
     */
    synchronized int bind(UdpSocketImpl socket, int port) throws SocketException
    {
        if (port == 0)
        {
            for (int i = FIRST_EPHEMERAL; i <= 65535 && this.sockets.containsKey(Integer.valueOf(this.nextPort)); i++)
            {
                this.nextPort = (this.nextPort >= 65535) ? FIRST_EPHEMERAL : this.nextPort + 1;
            }
            port = this.nextPort;
            this.nextPort = (this.nextPort >= 65535) ? FIRST_EPHEMERAL : this.nextPort + 1;
        }
        Integer key = Integer.valueOf(port);
        if (this.sockets.containsKey(key))
        {
            throw new SocketException("port(" + port + ") already in use");
        }
        this.sockets.put(key, socket);
        return port;
    }

    synchronized void unbind(UdpSocketImpl socket, int port)
    {
        Integer key = Integer.valueOf(port);
        if (this.sockets.get(key) == socket)
        {
            this.sockets.remove(key);
        }
    }

    /**
     * @param packet a UDP segment, from its header on, owned by its IP header
     */
    public void receive(ReceivedPacket packet) throws SocketException
    {
        int port = packet.getShort(2);
        UdpSocketImpl socket = (UdpSocketImpl) this.sockets.get(Integer.valueOf(port));
        if (socket == null || !socket.enqueue(packet))
        {
            Logger.log("IpSocket.receive : no UDP socket on port " + port + ", segment of " + packet.length() + " bytes dropped !", 9007199791611904L);
        }
    }

    /**
     * Sends the datagram from the socket's port and from its local address (the link's address
     * when the socket is bound to the wildcard address).
     */
    void send(UdpSocketImpl socket, int port, DatagramPacket datagram) throws SocketException
    {
        InetAddress local = socket.getLocalAddress();
        if (local == null || local.isAnyLocalAddress())
        {
            local = DeamonManager.getBindAddress();
        }
        if (local == null)
        {
            throw new SocketException("no ppp link is up");
        }
        int length = datagram.getLength() + 8;
        byte[] segment = new byte[length];
        segment[0] = (byte) (port >> 8);
        segment[1] = (byte) port;
        segment[2] = (byte) (datagram.getPort() >> 8);
        segment[3] = (byte) datagram.getPort();
        segment[4] = (byte) (length >> 8);
        segment[5] = (byte) length;
        System.arraycopy(datagram.getData(), datagram.getOffset(), segment, 8, datagram.getLength());

        // checksum over the pseudo-header (addresses, protocol, length) and the segment
        byte[] summed = new byte[12 + length];
        System.arraycopy(local.getAddress(), 0, summed, 0, 4);
        System.arraycopy(datagram.getAddress().getAddress(), 0, summed, 4, 4);
        summed[9] = 17;
        summed[10] = (byte) (length >> 8);
        summed[11] = (byte) length;
        System.arraycopy(segment, 0, summed, 12, length);
        int checksum = InternetChecksum.computeChecksum(summed, 0, summed.length);
        if (checksum == 0)
        {
            checksum = 0xFFFF;
        }
        segment[6] = (byte) (checksum >> 8);
        segment[7] = (byte) checksum;

        byte[] header = new byte[20];
        header[0] = 0x45;
        header[9] = 17;
        System.arraycopy(local.getAddress(), 0, header, 12, 4);
        System.arraycopy(datagram.getAddress().getAddress(), 0, header, 16, 4);
        this.sender.send(new BufferOwner(new ReceivedPacket(header, 0, 20)), new ReceivedPacket(segment, 0, length));
    }
}
