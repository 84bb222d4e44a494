package com.zalrelia.mpcp;

import com.zalrelia.packet.Packet;
import com.zalrelia.smias.SmiasConnection;

/**
 * Connection of the MPCP sessions: the SMIAS framing (Total_Length, Command_Id, Command_Status,
 * Sequence_Id) with the MPCP packet classes.
 */
public class MpcpConnection extends SmiasConnection
{
	protected Packet createPacket(int commandId)
	{
		switch (commandId)
		{
		case 1:
			return new BindPacket();
		case 0x80000001:
			return new BindResponsePacket();
		case 2:
			return new LogoutPacket();
		case 0x80000002:
			return new MPCPLogoutResponse();
		case 3:
			return new MpcpSubmitMessage();
		case 0x80000003:
			return new SubmitResponse();
		case 4:
			return new MPCPDeliver();
		case 0x80000004:
			return new DeliverResponse();
		case 8:
			return new SessionRequestPacket();
		case 0x80000008:
			return new ActiveTestResponse();
		default:
			return null;
		}
	}
}
