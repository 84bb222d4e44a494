package com.zalrelia.smpp;

import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.pdu.BindReceiverPacket;
import com.zalrelia.pdu.BindTransceiverResponse;
import com.zalrelia.pdu.BindTransmitterPacket;
import com.zalrelia.pdu.CancelPacket;
import com.zalrelia.pdu.DataResponsePacket;
import com.zalrelia.pdu.DeliverPacket;
import com.zalrelia.pdu.DeliveryResponsePacket;
import com.zalrelia.pdu.EnquireLink;
import com.zalrelia.pdu.EnquireLinkPacket;
import com.zalrelia.pdu.GenericNackResponse;
import com.zalrelia.pdu.Pdu;
import com.zalrelia.pdu.QueryResponsePacket;
import com.zalrelia.pdu.QuerySM;
import com.zalrelia.pdu.ReceiptPacket;
import com.zalrelia.pdu.ReceiverBindRequest;
import com.zalrelia.pdu.ReplacePacket;
import com.zalrelia.pdu.SMPPDeliverSM;
import com.zalrelia.pdu.SubmitResponsePacket;
import com.zalrelia.pdu.TransceiverBindRequest;
import com.zalrelia.pdu.TransmitterBindRequest;
import com.zalrelia.pdu.Unbind;
import com.zalrelia.pdu.UnbindPacket;

/**
 * Connection of the SMPP sessions: frames the TCP byte stream into PDUs. A frame is
 * command_length(4) command_id(4) command_status(4) sequence_number(4) then the body, big-endian;
 * the command id picks the PDU class, whose unpackBody reads the body.
 */
public class SmppConnection extends FramedConnection
{
	public SmppConnection()
	{
		super("SMPP", "SMPPConnection", false);
	}

	protected Packet newFrame()
	{
		return new Frame();
	}

	/**
	 * command_id, command_status, sequence_number.
	 */
	protected void readHeader(Packet frame)
			throws PacketException
	{
		frame.commandId = frame.readInt();
		frame.status = frame.readInt();
		frame.sequence = frame.readInt();
	}

	protected void writeHeader(Packet pdu)
	{
		pdu.writeHeaderInt(pdu.sequence);
		pdu.writeHeaderInt(pdu.status);
		pdu.writeHeaderInt(pdu.commandId);
	}

	/**
	 * The PDU class of the frame's command id, built on the frame so it unpacks the body.
	 */
	protected Packet createPacket(Packet packet)
	{
		Pdu frame = (Pdu)packet;
		switch (frame.commandId)
		{
		case 0x80000000:
			return new GenericNackResponse(frame);
		case 1:
			return new ReceiverBindRequest(frame);
		case 0x80000001:
			return new BindReceiverPacket(frame);
		case 2:
			return new TransmitterBindRequest(frame);
		case 0x80000002:
			return new BindTransmitterPacket(frame);
		case 3:
			return new QuerySM(frame);
		case 0x80000003:
			return new QueryResponsePacket(frame);
		case 4:
			return new DeliverPacket(frame);
		case 0x80000004:
			return new ReceiptPacket(frame);
		case 5:
			return new SMPPDeliverSM(frame);
		case 0x80000005:
			return new SubmitResponsePacket(frame);
		case 6:
			return new Unbind(frame);
		case 0x80000006:
			return new UnbindPacket(frame);
		case 0x80000007:
			return new ReplacePacket(frame);
		case 0x80000008:
			return new CancelPacket(frame);
		case 9:
			return new TransceiverBindRequest(frame);
		case 0x80000009:
			return new BindTransceiverResponse(frame);
		case 0x15:
			return new EnquireLink(frame);
		case 0x80000015:
			return new EnquireLinkPacket(frame);
		case 0x80000021:
			return new DeliveryResponsePacket(frame);
		case 0x80000103:
			return new DataResponsePacket(frame);
		default:
			return null;
		}
	}

	/**
	 * A frame as read, before its command id gives it a class.
	 */
	private static final class Frame extends Pdu
	{
		public void packBody()
		{
		}

		public void unpackBody()
		{
		}
	}
}
