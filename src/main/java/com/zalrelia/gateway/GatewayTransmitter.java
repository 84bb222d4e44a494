/*
 * Session that turns messages from queue slot 0 into request packets for the owning PacketGateway,
 * and passes responses back to it under a flux window. preprocess takes one response if none is
 * held, starts a flux window and resizes the window. process hands the held response to the
 * gateway, then builds at most one new request packet, giving it a sequence id and a route and
 * storing the message with the gateway. postprocess enqueues that packet once its request slot is
 * writable. readPacket and transmitPacket move packets between the request and response sides,
 * filling addresses through the gateway. The gateway is set in prepared, so the other methods need
 * prepared to have succeeded.
 */
package com.zalrelia.gateway;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.IdGenerator;
import com.zalrelia.cache.properties.SessionProperties;

import java.io.PrintWriter;
import java.util.Properties;

public final class GatewayTransmitter extends PacketGatewayTransactor
{
    private PacketGateway gateway;
    /**
     * Built by process and enqueued by postprocess. While it is non-null, process builds no new
     * packet.
     */
    private Packet sentPacket;
    /**
     * A single response is held across cycles until process can hand it to the gateway.
     */
    private Packet responsePacket;
    /**
     * The waiting count from the previous preprocess, used to measure how much waiting grew in one
     * cycle.
     */
    private int lastWaiting;
    private IdGenerator idGenerator;

    public GatewayTransmitter(String name)
    {
        super("gateway.transmitter", name);
        idGenerator = new IdGenerator(name);
    }

    public final void finalize()
    {
        super.finalize();

        gateway = null;

        idGenerator = null;

        sentPacket = null;
        responsePacket = null;

    }

    protected final boolean loadProperties(SessionProperties sessionProperties)
    {
        // Counters persist under "transmitter." keys, for example "transmitter.success".
        return loadCounters("transmitter", sessionProperties);
    }

    protected final void saveProperties(SessionProperties sessionProperties)
    {
        saveCounters("transmitter", sessionProperties);
    }

    public final boolean isTransmitReady()
    {
        return isRequestReadable();
    }

    /**
     * Returns null when nothing is polled, or when the gateway cannot fill the enquire address. In
     * that case the polled packet is not returned.
     */
    public final Packet readPacket()
    {
        Packet packet;
        if ((packet = pollRequest()) != null)
        {

            if (!gateway.fillEnquireAddress(packet))
            {
                Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").readPacket : " + "fail to preprocess packet !",
                        36028798092705792L);

                return null;
            }
        }
        return packet;
    }

    /**
     * Checks the response-side slot chosen by packet.index.
     */
    public final boolean acceptPacket(Packet packet)
    {
        return canWriteResponse(packet.index);
    }

    /**
     * Always returns true. Call acceptPacket first, because the enqueue here does not check the
     * slot.
     */
    public final boolean transmitPacket(Packet packet)
    {
        gateway.fillSubmitAddress(packet);

        enqueueResponse(packet, packet.index);

        return true;
    }

    private boolean receiveResponse(Packet packet)
    {
        Address address;
        // A packet without an address, or with an id of 0 or less, is dropped but reported as
        // handled. Only a gateway refusal returns false.
        if ((address = packet.getAddress()) == null)
        {
            Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").receive : " + "fail to get address of packet(0x"
                    + Hex.toHex(packet.sequence) + ") !", 36028798092705792L);

            return true;
        }
        long sequence;
        if ((sequence = address.getId()) <= 0L)
        {
            return true;
        }
        if (!gateway.handleResponse(packet))
        {
            Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").receive : " + "fail to set response packet(0x"
                    + Hex.toHex(sequence) + ") !", 36028798092705792L);

            return false;
        }
        return true;
    }

    protected final boolean preprocess()
    {
        // A new response is polled only after process has released the previous one. Each polled
        // response starts a flux window.
        if ((responsePacket == null) && (isResponseReadable()))
        {
            if ((responsePacket = pollResponse()) != null)
            {
                startFluxWindow();
            }
        }

        GatewayTransmitter gwt = this;

        // When pendings is 0, or self-control is off, the window is set straight from pendings.
        int pendings = gwt.gateway.countPendingRetries();

        // Adaptive sizing: if waiting grew by more than 1 since the last cycle, the window shrinks
        // by 1 but never below 1. Otherwise it grows by 1, capped at pendings when pendings is
        // positive. For example, with a window of 5, waiting going from 10 to 13 gives 4. With
        // waiting unchanged and pendings 5, the window grows to 6 and is capped back to 5.
        if ((gwt.gateway.isAutoSelfControl()) && (pendings != 0))
        {
            int i = gwt.currentFlux();

            int j;
            if ((j = gwt.waitingCount() - gwt.lastWaiting) > 1)
            {
                if (--i <= 0)
                {
                    i = 1;
                }
            }
            else
            {
                i++;
                if ((pendings > 0) && (i > pendings))
                {
                    i = pendings;
                }
            }
            // With flux control disabled the window is set to 0.
            gwt.setFluxWindow(gwt.gateway.isFluxControlEnabled() ? i : 0);
        }
        else
        {
            gwt.setFluxWindow(gwt.gateway.isFluxControlEnabled() ? pendings : 0);
        }
        // The snapshot is taken after resizing, so the next cycle compares against this value.
        gwt.lastWaiting = gwt.waitingCount();

        return super.preprocess();
    }

    protected final boolean process()
    {
        Envelope message;

        // The response is handed on only when queue slots 5, 4 and 1 are all writable. It is
        // cleared even when receiveResponse fails, so a failed response is not retried.
        if ((responsePacket != null) && (isQueueWritable(5)) && (isQueueWritable(4)) && (isQueueWritable(1)))
        {

            if (!receiveResponse(responsePacket))
            {
                Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").process : " + "fail to receive response !",
                        36028798092705792L);
            }
            responsePacket = null;
        }
        // A new message is taken only when no built packet is waiting and isFluxWindowOpen()
        // returns false.
        if ((sentPacket == null) && (!isFluxWindowOpen()))
        {

            if (isQueueReadable(0))
            {

                if ((message = getQueuedMessage(0)) != null)
                {
                    boolean transmitted = true;

                    GatewayTransmitter gwt = this;

                    // Asks the gateway for a type 1 request built from the message. A null result
                    // means the message cannot be transmitted and is only logged.
                    sentPacket = gwt.gateway.getRequestByType(1, message);
                    if (gwt.sentPacket == null)
                    {
                        Logger.log("Message(" + message.getMessageId() + ")@" + gwt.gateway.getIdentifier() + " : "
                                + (message.isReport() ? "report" : "message") + " cannot be transmitted !",
                                8589934592L);

                        transmitted = false;
                    }
                    else
                    {
                        Address address;

                        if ((address = gwt.sentPacket.getAddress()) == null)
                        {
                            address = new Address();
                            gwt.sentPacket.setAddress(address);
                        }
                        // The absolute id is used as the address id and as transmitId, and its hex
                        // form is the key under which the message is stored.
                        long sequence = Math.abs(gwt.idGenerator.nextId());
                        address.setId(sequence);
                        gwt.sentPacket.transmitId = sequence;

                        String route;

                        // A route is set only when the gateway returns a non-empty one.
                        if (((route = gwt.gateway.route(message.getSourceAddress(), message.getDestination())) != null)
                                && (route.length() > 0))
                        {
                            address.setRoute(route);
                        }
                        // The message is marked transmitted and time-stamped before it is stored
                        // with the gateway, together with the session's expiration.
                        message.setTransmitted(true);
                        message.setSentTime(System.currentTimeMillis());
                        gwt.gateway.storeTransmitted(Hex.toHex(sequence), message, gwt.getExpiration());
                    }
                    if (!transmitted)
                    {
                        Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").process : "
                                + "fail to transmit message !", 36028798092705792L);
                    }
                    else
                    {
                        // The message counts as transmitted once its packet is built, before
                        // postprocess enqueues it.
                        recordTransmitted();
                    }
                }
            }
        }
        return super.process();
    }

    protected final boolean postprocess()
    {
        // The packet stays held until its request slot is writable, which also stops process from
        // building another one.
        if ((sentPacket != null) && (canWriteRequest(sentPacket.index)))
        {
            enqueueRequest(sentPacket, sentPacket.index);

            sentPacket = null;
        }
        return super.postprocess();
    }

    protected final boolean prepared()
    {
        // The owner must be a PacketGateway. Otherwise prepared fails, and gateway stays unset for
        // every method that uses it.
        if (!(getOwner() instanceof PacketGateway))
        {
            Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").prepared : " + "invalid owner of gateway transactor !",
                    36028798092705792L);

            return false;
        }
        gateway = ((PacketGateway) getOwner());

        return super.prepared();
    }

    protected final void preclosed()
    {
        super.preclosed();
        Packet packet;

        // On close, the remaining responses are drained and passed to the gateway. Failures are
        // logged and the loop continues.
        while (isResponseReadable() && (packet = pollResponse()) != null)
        {
            if (!receiveResponse(packet))
            {
                Logger.log("PacketGatewayTransmitter(" + getIdentifier() + ").preclosed : "
                        + "fail to receive response(0x" + Hex.toHex(packet.sequence) + ") !",
                        36028798092705792L);
            }
        }
    }

    public final void fillProperties(Properties properties)
    {
        super.fillProperties(properties);

        // Reports writability for request slots 0 to 15.
        for (int i = 0; i < 16; i++)
        {
            properties.put("request[" + i + "] writable", canWriteRequest(i) ? "true" : "false");
        }
        properties.put("response readable", isResponseReadable() ? "true" : "false");
    }

    public final void print(PrintWriter writer)
    {
        super.print("transmit", writer);
    }
}
