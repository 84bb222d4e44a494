/*
 * STAND-IN ACCESS SERVER (stubs/, not part of src/main): the dial-in access server (NAS) a modem
 * call reaches, for machines without one. It listens on 127.0.0.1:<port> (the stand-in modem of
 * device/serial/SerialPort.java dials "<port>" by connecting there) and runs the server side of
 * PPP with the project's own packet classes (ppp.PppConnection, ppp2, protocol.ppp, icmp):
 *   LCP  asks the caller for PAP (with PFC and ACFC), acks the caller's PFC, ACFC, ACCM, MRU and
 *        magic number and rejects any other option;
 *   PAP  checks the peer id and password against its own account and password: Ack, or Nak
 *        followed by an LCP Terminate-Request and a hang-up;
 *   IPCP naks the caller's address until it asks for the one this server assigns, then acks it;
 *        its own request carries its own address;
 *   ICMP once the link is up it sends an echo request to the assigned address every 10 s and
 *        logs the replies; it answers echo requests sent to it. LCP echo and terminate requests
 *        are answered.
 *   UDP  a datagram from the link to an address of this machine is sent on from a UDP socket of
 *        the server's on 127.0.0.1, one for each source port of the caller, and what comes back to
 *        that socket goes into the link to the caller's address and port. Each port named with
 *        "-u <port>" is forwarded: what arrives at 127.0.0.1:<port> goes into the link to the
 *        caller's address, same port, and the caller's datagrams from that port go out from it.
 *   Other IP traffic is logged and dropped.
 * The addresses inside the link (10.0.0.1/10.0.0.2 by default) are protocol payload between the
 * two processes only; the sockets are on 127.0.0.1.
 *   java -cp target/center.jar com.zalrelia.device.nas.AccessServer <port> <account> <password> [<address> [<own address>]] [-u <udp port>]...
 */
package com.zalrelia.device.nas;

import com.zalrelia.Logger;
import com.zalrelia.b.l.udp.UdpPacket;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.html.util.AddressFormat;
import com.zalrelia.icmp.IcmpEcho;
import com.zalrelia.icmp.IcmpEchoReply;
import com.zalrelia.icmp.IcmpEchoRequest;
import com.zalrelia.ip.IpPacket;
import com.zalrelia.net.socket.SocketConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.ppp.PppConnection;
import com.zalrelia.ppp.options.AddressControlCompression;
import com.zalrelia.ppp.options.AsyncControlCharacterMap;
import com.zalrelia.ppp.options.AuthenticationProtocol;
import com.zalrelia.ppp.options.IPAddressOption;
import com.zalrelia.ppp.options.MagicNumber;
import com.zalrelia.ppp.options.MaximumReceiveUnit;
import com.zalrelia.ppp.options.Option;
import com.zalrelia.ppp.options.PFCompression;
import com.zalrelia.ppp2.PPPPacketList;
import com.zalrelia.ppp2.PppFrame;
import com.zalrelia.protocol.ppp.lcp.ConfigureAck;
import com.zalrelia.protocol.ppp.lcp.ConfigureReject;
import com.zalrelia.protocol.ppp.lcp.ConfigureRequest;
import com.zalrelia.protocol.ppp.lcp.EchoReply;
import com.zalrelia.protocol.ppp.lcp.EchoRequest;
import com.zalrelia.protocol.ppp.lcp.TerminateAck;
import com.zalrelia.protocol.ppp.lcp.TerminateRequest;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateAck;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateNak;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateRequest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dial-in access server (stand-in): see the note at the top of the file.
 */
public final class AccessServer extends Thread
{
    private static final long MASK = 4503874505277440L;

    /** retransmit period of the own LCP and IPCP requests, and how many go out */
    private static final long RESEND = 3000L;
    private static final int TRIES = 10;

    /** period of the echo requests sent over an open link */
    private static final long ECHO = 10000L;

    private final ServerSocket server;
    private final String account, password;
    private final int address, ownAddress;

    /** calls taken, calls refused at PAP, echo replies received (for a look from outside) */
    private volatile int calls, refusals, replies;

    /** forwarded UDP ports: port → the server's socket on 127.0.0.1:port */
    private final Hashtable forwards = new Hashtable();

    /** the call whose link is up: forwarded datagrams go into its link */
    private volatile Call linked;

    public AccessServer(int port, String account, String password, int address, int ownAddress) throws IOException
    {
        super("nas(" + port + ")");
        this.server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        this.account = account;
        this.password = password;
        this.address = address;
        this.ownAddress = ownAddress;
        setDaemon(true);
    }

    public int getPort()
    {
        return this.server.getLocalPort();
    }

    public int getCalls()
    {
        return this.calls;
    }

    public int getRefusals()
    {
        return this.refusals;
    }

    public int getReplies()
    {
        return this.replies;
    }

    public void close() throws IOException
    {
        this.server.close();
        for (Enumeration e = this.forwards.elements(); e.hasMoreElements(); )
            ((DatagramSocket) e.nextElement()).close();
    }

    /**
     * Forwards the UDP port of 127.0.0.1 into the link: what arrives there goes to the caller's
     * address, same port.
     */
    public void forward(int port) throws IOException
    {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.forwards.put(Integer.valueOf(port), socket);
        relay(socket, port, null);
    }

    /**
     * Passes each datagram that arrives on the socket into the link of the call (of the call whose
     * link is up when null), to the caller's address and the port.
     */
    private void relay(final DatagramSocket socket, final int port, final Call owner)
    {
        Thread relay = new Thread("nas-udp(" + port + ")")
        {
            public void run()
            {
                byte[] bytes = new byte[65535];
                while (!socket.isClosed())
                {
                    try
                    {
                        DatagramPacket datagram = new DatagramPacket(bytes, bytes.length);
                        socket.receive(datagram);
                        Call call = (owner != null) ? owner : linked;
                        if (call != null)
                            call.deliver(datagram, port);
                        else
                            Logger.log("AccessServer(" + getPort() + ").relay : no link is up, datagram for port " + port + " dropped !", MASK);
                    }
                    catch (Exception ex)
                    {
                        if (!socket.isClosed())
                            Logger.log("AccessServer(" + getPort() + ").relay : " + ex, MASK);
                    }
                }
            }
        };
        relay.setDaemon(true);
        relay.start();
    }

    public void run()
    {
        Logger.log("AccessServer(" + getPort() + ").run : waiting for calls on 127.0.0.1:" + getPort() + " !", MASK);
        while (!this.server.isClosed())
        {
            try
            {
                final Socket socket = this.server.accept();
                this.calls++;
                Thread call = new Thread("nas-call(" + this.calls + ")")
                {
                    public void run()
                    {
                        serve(socket);
                    }
                };
                call.setDaemon(true);
                call.start();
            }
            catch (IOException ex)
            {
                // closed
            }
        }
    }

    /**
     * Runs one call until the caller hangs up, the link is terminated or the server closes.
     */
    private void serve(Socket socket)
    {
        Call call = new Call();
        String name = "AccessServer(" + getPort() + ").call[" + this.calls + "]";
        try
        {
            call.link.setAdapter(new SocketConnection(socket));
            Logger.log(name + " : call from " + socket.getRemoteSocketAddress() + " !", MASK);
            while (!this.server.isClosed() && !call.link.isTerminated() && !call.hangup)
            {
                call.timers();
                if (call.link.isReadable())
                {
                    Packet packet = call.link.read();
                    if (packet != null)
                        call.handle(packet);
                }
            }
            if (call.hangup)
                Thread.sleep(500L);
        }
        catch (Exception ex)
        {
            Logger.log(name + " : " + ex, MASK);
        }
        if (this.linked == call)
            this.linked = null;
        for (Enumeration e = call.sockets.elements(); e.hasMoreElements(); )
            ((DatagramSocket) e.nextElement()).close();
        try
        {
            socket.close();
        }
        catch (IOException ex)
        {
            // gone
        }
        Logger.log(name + " : call ended !", MASK);
    }

    /**
     * The state of one call.
     */
    private final class Call
    {
        final PppConnection link = new PppConnection();

        /** the server's UDP sockets for the caller's source ports: port → socket */
        final Hashtable sockets = new Hashtable();

        int lcpId, ipcpId, echoSequence, lcpTries, ipcpTries;
        boolean lcpAcked, authenticated, ipcpAcked, ipcpAcking, up, hangup;
        long lcpSent, ipcpSent, echoSent;

        /**
         * Sends the own requests that are due: LCP until acked, IPCP once authenticated until
         * acked, echo requests while the link is up.
         */
        void timers() throws Exception
        {
            long now = System.currentTimeMillis();
            if (!this.lcpAcked && now - this.lcpSent >= RESEND)
            {
                if (++this.lcpTries > TRIES)
                {
                    terminate("LCP not acked");
                    return;
                }
                ConfigureRequest request = new ConfigureRequest(++this.lcpId);
                request.addPacket(new AuthenticationProtocol(0xC023));
                request.addPacket(new PFCompression());
                request.addPacket(new AddressControlCompression());
                this.link.write(request);
                this.lcpSent = now;
            }
            if (this.authenticated && !this.ipcpAcked && now - this.ipcpSent >= RESEND)
            {
                if (++this.ipcpTries > TRIES)
                {
                    terminate("IPCP not acked");
                    return;
                }
                com.zalrelia.packet.control.messages.ConfigureRequest request = new com.zalrelia.packet.control.messages.ConfigureRequest(++this.ipcpId);
                IPAddressOption own = new IPAddressOption();
                own.address = ownAddress;
                request.addOption(own);
                this.link.write(request);
                this.ipcpSent = now;
            }
            if (!this.up && this.ipcpAcked && this.ipcpAcking)
            {
                this.up = true;
                linked = this;
                Logger.log("AccessServer(" + getPort() + ").call : link up, " + AddressFormat.format(address) + " assigned to " + account + " !", MASK);
            }
            if (this.up && now - this.echoSent >= ECHO)
            {
                IcmpEcho echo = new IcmpEcho(8);
                echo.sourceAddress = ownAddress;
                echo.destinationAddress = address;
                echo.sequence = ++this.echoSequence;
                this.link.write(echo);
                this.echoSent = now;
                Logger.log("AccessServer(" + getPort() + ").call : echo request " + this.echoSequence + " sent to " + AddressFormat.format(address) + " !", MASK);
            }
        }

        void handle(Packet packet) throws Exception
        {
            if (packet instanceof ConfigureRequest)
                this.link.write(lcpReply((ConfigureRequest) packet));
            else if (packet instanceof ConfigureAck)
                this.lcpAcked |= ((ConfigureAck) packet).identifier == this.lcpId;
            else if (packet instanceof ConfigureReject || packet instanceof com.zalrelia.protocol.ppp.lcp.ConfigureNak)
                terminate("own LCP options refused");
            else if (packet instanceof EchoRequest)
            {
                EchoRequest request = (EchoRequest) packet;
                EchoReply reply = new EchoReply(request.identifier);
                reply.data = request.data;
                this.link.write(reply);
            }
            else if (packet instanceof TerminateRequest)
            {
                this.link.write(new TerminateAck(((TerminateRequest) packet).identifier));
                Logger.log("AccessServer(" + getPort() + ").call : terminated by the caller !", MASK);
                this.hangup = true;
            }
            else if (packet instanceof PapAuthenticateRequest)
                authenticate((PapAuthenticateRequest) packet);
            else if (packet instanceof com.zalrelia.packet.control.messages.ConfigureRequest)
            {
                // IPCP is held back until the caller is authenticated
                if (this.authenticated)
                    this.link.write(ipcpReply((com.zalrelia.packet.control.messages.ConfigureRequest) packet));
            }
            else if (packet instanceof com.zalrelia.packet.control.messages.ConfigureAck)
                this.ipcpAcked |= ((com.zalrelia.packet.control.messages.ConfigureAck) packet).identifier == this.ipcpId;
            else if (packet instanceof IcmpEchoReply)
            {
                replies++;
                Logger.log("AccessServer(" + getPort() + ").call : echo reply " + ((IcmpEchoReply) packet).sequence + " from " + AddressFormat.format(((IpPacket) packet).sourceAddress) + " !", MASK);
            }
            else if (packet instanceof IcmpEchoRequest)
            {
                // the request goes back as the reply: type 0, same identifier, sequence and data
                IcmpEchoRequest request = (IcmpEchoRequest) packet;
                if (request.destinationAddress == ownAddress)
                {
                    request.commandId = 0;
                    request.destinationAddress = request.sourceAddress;
                    request.sourceAddress = ownAddress;
                    request.clear();
                    this.link.write(request);
                    Logger.log("AccessServer(" + getPort() + ").call : echo request from " + AddressFormat.format(request.destinationAddress) + " answered !", MASK);
                }
            }
            else if (packet instanceof UdpPacket)
                route((UdpPacket) packet);
            else
                Logger.log("AccessServer(" + getPort() + ").call : " + packet.getClass().getName() + " dropped !", MASK);
        }

        /**
         * A datagram from the link to an address of this machine goes on from the socket of its
         * source port (a forwarded port's own, or one opened for the port); others are dropped.
         */
        private void route(UdpPacket packet) throws IOException
        {
            BufferOwner owner = new BufferOwner(new ReceivedPacket(packet.getBuffer(), packet.headerOffset, packet.getLength() - packet.headerOffset));
            InetSocketAddress destination = owner.getDestination();
            if (!destination.getAddress().isLoopbackAddress() && NetworkInterface.getByInetAddress(destination.getAddress()) == null)
            {
                Logger.log("AccessServer(" + getPort() + ").call : datagram to " + destination + " dropped, not an address of this machine !", MASK);
                return;
            }
            Integer port = Integer.valueOf(owner.getSource().getPort());
            DatagramSocket socket = (DatagramSocket) forwards.get(port);
            if (socket == null && (socket = (DatagramSocket) this.sockets.get(port)) == null)
            {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                this.sockets.put(port, socket);
                relay(socket, port.intValue(), this);
            }
            int start = packet.offset + 8;
            socket.send(new DatagramPacket(packet.getBuffer(), start, packet.getLength() - start, destination));
        }

        /**
         * Puts the datagram into the link as UDP from its sender to the caller's address and the
         * port (no UDP checksum).
         */
        void deliver(DatagramPacket datagram, int port) throws Exception
        {
            int length = 8 + datagram.getLength();
            byte[] bytes = new byte[20 + length];
            ReceivedPacket ip = new ReceivedPacket(bytes, 0, bytes.length), segment = new ReceivedPacket(bytes, 20, length);
            ip.putByte(0, 0x45);
            ip.putByte(9, 17);
            ip.putBytes(12, datagram.getAddress().getAddress(), 0, 4);
            ip.putInt(16, address);
            segment.putShort(0, datagram.getPort());
            segment.putShort(2, port);
            segment.putShort(4, length);
            segment.putBytes(8, datagram.getData(), datagram.getOffset(), datagram.getLength());
            new BufferOwner(ip).writeTo(segment);
            PppFrame frame = new PppFrame();
            frame.protocol = 0x0021;
            frame.setData(segment.toByteArray());
            this.link.write(frame);
        }

        /**
         * Ack when every option is one this server takes, else Reject with the others.
         */
        private PPPPacketList lcpReply(ConfigureRequest request)
        {
            PPPPacketList ack = new ConfigureAck(request.identifier), reject = new ConfigureReject(request.identifier);
            boolean rejected = false;
            for (Enumeration e = request.getPackets(); e != null && e.hasMoreElements(); )
            {
                Option option = (Option) e.nextElement();
                option.rewind();
                option.clear();
                if (option instanceof PFCompression || option instanceof AddressControlCompression || option instanceof AsyncControlCharacterMap
                    || option instanceof MaximumReceiveUnit || option instanceof MagicNumber)
                    ack.addPacket(option);
                else
                {
                    reject.addPacket(option);
                    rejected = true;
                }
            }
            return rejected ? reject : ack;
        }

        private void authenticate(PapAuthenticateRequest request) throws Exception
        {
            boolean accepted = Arrays.equals(request.getPeerId(), account.getBytes()) && Arrays.equals(request.getPassword(), password.getBytes());
            String peer = new String(request.getPeerId());
            if (accepted)
            {
                this.link.write(new PapAuthenticateAck(request.identifier));
                if (!this.authenticated)
                    Logger.log("AccessServer(" + getPort() + ").call : user " + peer + " authenticated !", MASK);
                this.authenticated = true;
                return;
            }
            this.link.write(new PapAuthenticateNak(request.identifier));
            refusals++;
            terminate("authentication of user " + peer + " failed");
        }

        /**
         * Nak with the assigned address until the caller asks for it, Reject any other option.
         */
        private PPPPacketList ipcpReply(com.zalrelia.packet.control.messages.ConfigureRequest request)
        {
            PPPPacketList ack = new com.zalrelia.packet.control.messages.ConfigureAck(request.identifier),
                nak = new com.zalrelia.packet.control.messages.ConfigureNak(request.identifier),
                reject = new com.zalrelia.packet.control.messages.ConfigureReject(request.identifier);
            boolean naked = false, rejected = false;
            for (Enumeration e = request.options(); e != null && e.hasMoreElements(); )
            {
                Option option = (Option) e.nextElement();
                option.rewind();
                option.clear();
                if (option.getClass() != IPAddressOption.class)
                {
                    reject.addOption(option);
                    rejected = true;
                }
                else if (((IPAddressOption) option).address != address)
                {
                    IPAddressOption assigned = new IPAddressOption();
                    assigned.address = address;
                    nak.addOption(assigned);
                    naked = true;
                }
                else
                    ack.addOption(option);
            }
            this.ipcpAcking |= !rejected && !naked;
            return rejected ? reject : (naked ? nak : ack);
        }

        private void terminate(String reason) throws Exception
        {
            Logger.log("AccessServer(" + getPort() + ").call : " + reason + ", link terminated !", MASK);
            this.link.write(new TerminateRequest(++this.lcpId));
            this.hangup = true;
        }
    }

    /**
     * A dotted address as an int: "10.0.0.2" gives 0x0A000002.
     */
    private static int parse(String text)
    {
        String[] parts = text.split("\\.");
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | (Integer.parseInt(parts[i]) & 0xFF);
        return value;
    }

    /**
     * AccessServer port account password [address [own address]] [-u udp port]...; the addresses
     * default to 10.0.0.2 (given to the caller) and 10.0.0.1.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("usage: AccessServer <port> <account> <password> [<address> [<own address>]] [-u <udp port>]...");
            System.exit(2);
        }
        String[] addresses = { "10.0.0.2", "10.0.0.1" };
        Vector ports = new Vector();
        for (int i = 3, n = 0; i < args.length; i++)
        {
            if (args[i].equals("-u") && i + 1 < args.length)
                ports.addElement(Integer.valueOf(args[++i]));
            else if (n < 2)
                addresses[n++] = args[i];
        }
        AccessServer server = new AccessServer(Integer.parseInt(args[0]), args[1], args[2], parse(addresses[0]), parse(addresses[1]));
        for (int i = 0; i < ports.size(); i++)
            server.forward(((Integer) ports.elementAt(i)).intValue());
        server.run();
    }
}
