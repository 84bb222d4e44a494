package com.zalrelia.buffer.socket.message;

import com.zalrelia.Logger;
import com.zalrelia.buffer.ReceivedPacket;
import com.zalrelia.buffer.socket.BufferOwner;
import com.zalrelia.codec.InternetChecksum;
import com.zalrelia.ppp.deamon.PacketSender;

import java.net.SocketException;

/**
 * ICMP layer over the PPP link: answers an echo request with an echo reply (same identifier,
 * sequence and data) sent back through the sender; other ICMP messages are logged.
 */
public final class MessageHandler
{
    private final PacketSender sender;

    public MessageHandler(PacketSender sender)
    {
        this.sender = sender;
    }

    /**
     * @param packet an ICMP message, from its type byte on, owned by its IP header
     */
    public void receive(ReceivedPacket packet) throws SocketException
    {
        BufferOwner owner = packet.getOwner();
        int type = packet.getByte(0);
        if (type != 8 || owner == null)
        {
            Logger.log("ICMPHandler.receive : type(" + type + ") of ICMP ignored !", 9007199791611904L);
            return;
        }

        // the reply: type 0, the rest of the message as it came, a new checksum
        byte[] bytes = packet.toByteArray();
        bytes[0] = 0;
        bytes[2] = 0;
        bytes[3] = 0;
        int checksum = InternetChecksum.computeChecksum(bytes, 0, bytes.length);
        bytes[2] = (byte) (checksum >> 8);
        bytes[3] = (byte) checksum;

        // its IP header goes from the request's destination back to its source
        byte[] header = new byte[20];
        header[0] = 0x45;
        header[9] = 1;
        byte[] from = owner.getDestination().getAddress().getAddress();
        byte[] to = owner.getSource().getAddress().getAddress();
        System.arraycopy(from, 0, header, 12, 4);
        System.arraycopy(to, 0, header, 16, 4);

        this.sender.send(new BufferOwner(new ReceivedPacket(header, 0, 20)), new ReceivedPacket(bytes, 0, bytes.length));
        Logger.log("ICMPHandler.receive : echo request from " + owner.getSource().getAddress().getHostAddress() + " answered !", 4503874505277440L);
    }
}
