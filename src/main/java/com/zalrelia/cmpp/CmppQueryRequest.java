/*
 * Holds a CMPP_QUERY and maps it to and from its fixed 27-byte body (8 + 1 + 10 + 8); dump lists
 * every field except Reserve.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * CMPP_QUERY (command id 6), a statistics query: Time(8) Query_Type(1) Query_Code(10) Reserve(8).
 * The gateway answers it with CmppQuery.
 */
public final class CmppQueryRequest extends CmppPacket
{
	/** YYYYMMDD */
	public String time;
	/** 0 totals, 1 by service code */
	public byte queryType;
	public String queryCode;
	public String reserve;

	public CmppQueryRequest()
	{
		super(6, 0);
	}

	/**
	 * Built from a frame whose header is already read, so decodeBody can fill the fields from the
	 * rest.
	 */
	public CmppQueryRequest(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeFixedString(time, 8);
		writeByte(queryType);
		writeFixedString(queryCode, 10);
		writeFixedString(reserve, 8);
	}

	public final void decodeBody()
			throws PacketException
	{
		time = readFixedString(8);
		// Query_Type is held as a signed byte, so values above 127 show as negative in dump.
		queryType = readByte();
		queryCode = readFixedString(10);
		reserve = readFixedString(8);
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append("CMPPQuery.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		printInfo.append("\ttime = \"").append(time).append("\"").append(Constants.LINE_SEPARATOR);
		printInfo.append("\tquery_type = ").append(queryType).append(Constants.LINE_SEPARATOR);
		printInfo.append("\tquery_code = \"").append(queryCode).append("\"").append(Constants.LINE_SEPARATOR);
		writer.print(printInfo.toString());
	}
}
