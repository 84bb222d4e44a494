/*
 * Models a submit response with a message id and a list of users whose submission failed, each
 * given as an index and an error code. failedUsersCount is the count sent on the wire and must
 * equal the array length, which isValid checks before the parent check. encodeBody writes the id,
 * one count byte, then two bytes per user, and decodeBody rebuilds the array from the count it
 * reads.
 */
package com.zalrelia.smias;

import com.zalrelia.Logger;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class SmiasSubmitResponse extends ResponsePacket
{
	public String messageId;
	/**
	 * Private with no setter, so outside decodeBody it stays 0 and failedUsers stays null.
	 */
	private int failedUsersCount;
	private FailedUser[] failedUsers;

	public SmiasSubmitResponse()
	{
		super(0x80000004, 0);
	}

	public SmiasSubmitResponse(int sequenceNumber)
	{
		super(0x80000004, sequenceNumber);
	}

	public SmiasSubmitResponse(ResponsePacket packet)
	{
		super(packet);
	}

	public final void finalize()
	{
		super.finalize();

		messageId = null;

		for (int i = 0; failedUsers != null && i < failedUsers.length; ++i)
		{
			failedUsers[i] = null;
		}

		failedUsers = null;
	}

	public final boolean isValid()
	{
		if (messageId != null && messageId.length() > 64)
		{
			Logger.log("SMIASSubmitResponse.isValid : invalid message_id !", 17179869184L, "SMIAS_SUBMIT_RESPONSE");
			return false;
		}
		// A null array is valid only with a count of 0. For example, a count of 2 with a 3-element
		// array fails.
		if ((failedUsers == null && failedUsersCount != 0) || (failedUsers != null && failedUsersCount != failedUsers.length))
		{
			Logger.log("SMIASSubmitResponse.isValid : failed_users_count is not according with failed_user length !", 17179869184L, "SMIAS_SUBMIT_RESPONSE");
			return false;
		}

		return super.isValid();
	}

	public final void encodeBody() throws PacketException
	{
		int i;
		FailedUser user;

		writeTerminatedString(messageId, (byte)0);

		// The count takes one byte, and decodeBody reads it unsigned, giving 0 to 255 users.
		writeByte((byte)failedUsersCount);

		// The loop runs on the count rather than the array length, which is why isValid requires
		// the two to match.
		for (i = 0; i < failedUsersCount; ++i)
		{
			user = failedUsers[i];

			writeByte((byte)user.userIndex);
			writeByte(user.errorCode);
		}
	}

	public final void decodeBody() throws PacketException
	{
		int i;
		FailedUser user;

		messageId = readTerminatedString((byte)0);

		failedUsersCount = readUnsignedByte();

		// A count of 0 gives an empty array rather than null, and that still passes isValid.
		failedUsers = new FailedUser[failedUsersCount];

		for (i = 0; i < failedUsersCount; ++i)
		{
			user = failedUsers[i] = new FailedUser();

			user.userIndex = readUnsignedByte();
			user.errorCode = readByte();
		}
	}

	public final void dump(PrintWriter writer)
	{
		int i;

		writer.println("SMIASSubmitResponse.dump : show parameters !");
		writer.println("\tmessage_id = \"" + messageId + "\"");
		writer.println("\tfailed_users_count = " + failedUsersCount);

		// Each line shows a user's index in brackets followed by its error code.
		for (i = 0; i < failedUsersCount; ++i)
		{
			writer.println("\tfailed_users[" + failedUsers[i].userIndex + "] = " + failedUsers[i].errorCode);
		}
	}
}
