/*
 * Encodes, decodes, validates and dumps a CMPP 3 deliver message, adding a terminal type and a
 * link id to the inherited deliver fields. The body layout depends on registered delivery. A
 * status report carries a submit id, stat, times, destination terminal and SMSC sequence, while an
 * ordinary message carries msgLength bytes of content. encodeBody and decodeBody must keep the
 * same field order. writeExternal and readExternal likewise handle base state first, then these
 * two fields, and isValid checks field lengths and codes, logging the first failure.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.TextCodec;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Name: Deliver3
 */

public final class Deliver3 extends CmppDeliver
{
	/**
	 * 0 for a real number and 1 for a pseudo number (see TerminalType); it decides how
	 * srcTerminalId is encoded and decoded.
	 */
	public byte terminalType;
	/**
	 * Up to 20 characters, written last with writeFixedString of width 20.
	 */
	public String linkId;

	public Deliver3()
	{
		super(0);
	}

	public Deliver3(CmppPacket model)
	{
		super(model);
	}

	/**
	 * Drops linkId after the base finalize runs.
	 */
	public final void finalize()
	{
		super.finalize();
		linkId = null;
	}

	/**
	 * Returns false at the first rule that fails, after logging it under CMPP_DELIVER; a null
	 * string passes its length check.
	 */
	public final boolean isValid()
	{
		if(destinationId != null)
			if(destinationId.length() > 21)
			{
                Logger.log("CMPPDeliver3.isValid : invalid destination_id !", 17179869184L, "CMPP_DELIVER");
				return false;
			}
		if(serviceId != null)
			if(serviceId.length() > 10)
			{
                Logger.log("CMPPDeliver3.isValid : invalid service_id !", 17179869184L, "CMPP_DELIVER");
				return false;
			}
		// NOTE: There is NO invalid Ceching for tp_pid and tp_udhi!
		if(msgFmt != 0 && msgFmt != 3 && msgFmt != 4 && msgFmt != 8 && msgFmt != 15)
		{
            Logger.log("CMPP3Deliver.isValid : msg_fmt is not defined in CMPP !", 17179869184L, "CMPP_DELIVER");
			return false;
		}
		if(srcTerminalId != null)
			if(srcTerminalId.length() > 32)
			{
                Logger.log("CMPP3Deliver.isValid : invalid src_terminal_id !", 17179869184L, "CMPP_DELIVER");
				return false;
			}
		// Only 0 and 1 are accepted, the two cases encodeBody distinguishes.
		if(terminalType != 0 && terminalType != 1)
		{
            Logger.log("CMPP3Deliver.isValid : invalid src_terminal_type !", 17179869184L, "CMPP_DELIVER");
			return false;
		}
		if(registeredDelivery < 0 || registeredDelivery > 1)
		{
            Logger.log("CMPP3Deliver.isValid : invalid registered_delivery !", 17179869184L, "CMPP_DELIVER");
			return false;
		}
		// For a status report only the report fields are checked, not msgLength or content.
		if(registeredDelivery == 1)
		{
			if(stat != null)
				if(stat.length() > 7)
				{
                    Logger.log("CMPP3Deliver.isValid : invalid status !", 17179869184L, "CMPP_DELIVER");
					return false;
				}
			if(submitTime != null)
				if(submitTime.length() > 10)
				{
                    Logger.log("CMPP3Deliver.isValid : invalid submit_time !", 17179869184L, "CMPP_DELIVER");
					return false;
				}
			if(doneTime != null)
				if(doneTime.length() > 10)
				{
                    Logger.log("CMPP3Deliver.isValid : invalid done_time !", 17179869184L, "CMPP_DELIVER");
					return false;
				}
			if(destTerminalId != null)
				if(destTerminalId.length() > 21)
				{
                    Logger.log("CMPP3Deliver.isValid : invalid dest_terminal_id !", 17179869184L, "CMPP_DELIVER");
					return false;
				}
		} else
		{
			// Limits depend on msgFmt: 0 allows 160, 8 and 15 allow 140, and any other format
			// allows up to 255. For example, msgFmt 8 with length 150 fails, while msgFmt 4 with
			// length 200 passes.
			if(msgLength < 0 || msgLength > 255 || msgFmt == 0 && msgLength > 160 || (msgFmt == 8 || msgFmt == 15) && msgLength > 140)
			{
                Logger.log("CMPP3Deliver.isValid : invalid msg_length !", 17179869184L, "CMPP_DELIVER");
				return false;
			}
			// Content, when set, must be exactly msgLength bytes, since encodeBody writes the
			// array as is after the length byte.
			if(msgContent != null)
				if(msgContent.length != msgLength)
				{
                    Logger.log("CMPP3Deliver.isValid : invalid msg_content !", 17179869184L, "CMPP_DELIVER");
					return false;
				}
		}
		if(linkId != null)
			if(linkId.length() > 20)
			{
                Logger.log("CMPP3Deliver.isValid : invalid link_id !", 17179869184L, "CMPP_DELIVER");
				return false;
			}
		return true;
	}

	public final void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		writeFixedString(destinationId, 21);
		writeFixedString(serviceId, 10);
		writeByte(tpPid);
		writeByte(tpUdhi);
		writeByte(msgFmt);
		// A pseudo number goes through TextCodec and is written as returned, while a real number
		// is written as a fixed 32-character string.
		if(terminalType == 1)
			writeBytes(TextCodec.encode(srcTerminalId));
		else
			writeFixedString(srcTerminalId, 32);
		writeByte(terminalType);
		writeByte(registeredDelivery);
		// The cast keeps the low 8 bits, and decodeBody reads them back unsigned, so 200
		// round-trips as 200.
		writeByte((byte)msgLength);
		// Only the low four bits pick the report layout here, so 0x11 also takes this branch;
		// isValid and dump compare the whole byte with 1.
		if((registeredDelivery & 0xf) == 1)
		{
			writeLong(submitId);
			writeFixedString(stat, 7);
			writeFixedString(submitTime, 10);
			writeFixedString(doneTime, 10);
			// A msgLength of 71 selects a 32-character destination terminal id and any other
			// length selects 21; decodeBody makes the same choice.
			if(msgLength == 71)
				writeFixedString(destTerminalId, 32);
			else
				writeFixedString(destTerminalId, 21);
			writeInt(smscSequence);
		} else
		{
			writeBytes(msgContent);
		}
		writeFixedString(linkId, 20);
	}

	public final void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		destinationId = readFixedString(21);
		serviceId = readFixedString(10);
		tpPid = readByte();
		tpUdhi = readByte();
		msgFmt = readByte();
		// The 32 terminal id bytes come before the type byte, so they are read raw and interpreted
		// once terminalType is known.
		byte bytes[] = readBytes(32);
		terminalType = readByte();
            if (terminalType == 1) {
                srcTerminalId = TextCodec.decode(bytes);
            }
            else {
                // the terminal id ends at the first zero byte
                int offset;
                // Finds the first zero byte; if there is none, all 32 bytes are kept.
                for (offset = 0; offset < bytes.length &&
                              bytes[offset] != 0; ) {
                    offset++;
                }
                // When the first byte is zero, srcTerminalId is left unchanged.
                if (offset > 0) {
                    srcTerminalId = new String(bytes, 0, offset);
                }
            }
		registeredDelivery = readByte();
		// The unsigned read gives 0 to 255.
		msgLength = readUnsignedByte();
		if((registeredDelivery & 0xf) == 1)
		{
			submitId = readLong();
			stat = readFixedString(7);
			submitTime = readFixedString(10);
			doneTime = readFixedString(10);
			if(msgLength == 71)
				destTerminalId = readFixedString(32);
			else
				destTerminalId = readFixedString(21);
			smscSequence = readInt();
		} else
		{
			msgContent = readBytes(msgLength);
			// Set only on the content path; the report path leaves contentState as it was.
			contentState = 1;
		}
		linkId = readFixedString(20);
	}

	/**
	 * Base state comes first, then terminalType and linkId, and readExternal must read them in the
	 * same order.
	 */
	public final void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeByte(terminalType);
        ObjectSerializer.write(out, linkId);
	}

	public final void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		terminalType = in.readByte();
        linkId = (String)Deserializer.read(in);
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append("CMPP3Deliver.dump : show parameters !").append(Constants.NEWLINE);
		printInfo.append("\tmsg_id = 0x").append(Hex.format(msgId)).append(Constants.NEWLINE);
		printInfo.append("\tdestination_id = \"").append(destinationId).append("\"").append(Constants.NEWLINE);
		printInfo.append("\tservice_id = \"").append(serviceId).append("\"").append(Constants.NEWLINE);
		printInfo.append("\ttp_pid = 0x").append(Hex.format(tpPid)).append(Constants.NEWLINE);
		printInfo.append("\ttp_udhi = 0x").append(Hex.format(tpUdhi)).append(Constants.NEWLINE);
		printInfo.append("\tmsg_fmt = ").append(msgFmt).append(" (").append(Encoding.encodingName(msgFmt)).append(")").append(Constants.NEWLINE);
		printInfo.append("\tsrc_terminal_id = \"").append(srcTerminalId).append("\"").append(Constants.NEWLINE);
		printInfo.append("\tsrc_terminal_type = ").append(terminalType).append(" (").append(TerminalType.typeName(terminalType)).append(")").append(Constants.NEWLINE);
		printInfo.append("\tregistered_delivery = ").append(registeredDelivery).append(" (").append(RegisteredDelivery.describe(registeredDelivery)).append(")").append(Constants.NEWLINE);
		printInfo.append("\tmsg_length = ").append(msgLength).append(Constants.NEWLINE);
		// Exact compare with 1, so the report fields print only for the value 1.
		if(registeredDelivery == 1)
		{
			printInfo.append("\tsubmit_id = 0x").append(Hex.format(submitId)).append(Constants.NEWLINE);
			printInfo.append("\tstatus = \"").append(stat).append("\"").append(Constants.NEWLINE);
			printInfo.append("\tsubmit_time = \"").append(submitTime).append("\"").append(Constants.NEWLINE);
			printInfo.append("\tdone_time = \"").append(doneTime).append("\"").append(Constants.NEWLINE);
			printInfo.append("\tdest_terminal_id = \"").append(destTerminalId).append("\"").append(Constants.NEWLINE);
			printInfo.append("\tsmsc_sequence = 0x").append(Hex.format(smscSequence)).append(Constants.NEWLINE);
		} else
		{
			printInfo.append("\tmsg_content = 0x").append(Hex.format(msgContent)).append(Constants.NEWLINE);
		}
		printInfo.append("\tlink_id = \"").append(linkId).append("\"").append(Constants.NEWLINE);
		writer.print(printInfo.toString());
	}
}
