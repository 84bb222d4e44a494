/*
 * Models an SMGP query response packet. It echoes the query time, type and code, followed by eight
 * int counters. isValid applies the same checks to the query fields as SMGPQuery and then the
 * parent's checks. The body codec and Java externalization both walk the same eleven fields in one
 * fixed order, so any new field must be added at the same position in all four methods.
 */
package com.zalrelia.smgp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class SMGPQueryResponse extends SmgpPacket {
	private String queryTime;
	private byte queryType;
	private String queryCode;
	/**
	 * The eight counters are carried as plain 4-byte ints. They are neither validated nor
	 * interpreted here, only encoded, decoded and dumped.
	 */
	private int mtTlMsg;
	private int moTlUsr;
	private int mtScs;
	private int mtWt;
	private int mtFl;
	private int moScs;
	private int moWt;
	private int moFl;

	public SMGPQueryResponse() {
		super(-2147483641, 0);
	}

	public SMGPQueryResponse(SmgpPacket packet) {
		super(packet);
	}

	@Override
	public final void addOptionalParams() {
	}

	@Override
	public final void readOptionalParams() {
	}

	@Override
	public final void finalize() {
		super.finalize();

		queryTime = null;
		queryCode = null;
	}

	public final boolean isValid() {
		// The query time must be exactly 8 characters. Null fails.
		if (queryTime == null || queryTime.length() != 8) {
			Logger.log("SMGPQueryResponse.isValid : invalid query_time !",
					17179869184L, "SMGP_QUERY_RESPONSE");
			return false;
		}
		// Only query types 0 and 1 pass.
		if ((queryType != 0) && (queryType != 1)) {
			Logger.log("SMGPQueryResponse.isValid : invalid query_type !",
					17179869184L, "SMGP_QUERY_RESPONSE");
			return false;
		}
		// The query code may be null; otherwise it may have at most 10 characters.
		if (queryCode != null && queryCode.length() > 10) {
			Logger.log("SMGPQueryResponse.isValid : invalid query_code !",
					17179869184L, "SMGP_QUERY_RESPONSE");
			return false;
		}
		return super.isValid();
	}

	@Override
	public final void encodeBody() throws PacketException {
		// The three query fields come first, then the counters in the same order as decodeBody and
		// dump.
		writeFixedString(queryTime, 8);
		writeByte(queryType);
		writeString(queryCode, 10);
		writeInt(mtTlMsg);
		writeInt(moTlUsr);
		writeInt(mtScs);
		writeInt(mtWt);
		writeInt(mtFl);
		writeInt(moScs);
		writeInt(moWt);
		writeInt(moFl);
	}

	@Override
	public final void decodeBody() throws PacketException {
		queryTime = readFixedString(8);
		queryType = readByte();
		queryCode = readString(10);
		mtTlMsg = readInt();
		moTlUsr = readInt();
		mtScs = readInt();
		mtWt = readInt();
		mtFl = readInt();
		moScs = readInt();
		moWt = readInt();
		moFl = readInt();
	}

	@Override
	public final void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// Mirrors readExternal field for field after the parent's state.
		ObjectSerializer.write(out, queryTime);
		out.writeByte(queryType);
		ObjectSerializer.write(out, queryCode);
		out.writeInt(mtTlMsg);
		out.writeInt(moTlUsr);
		out.writeInt(mtScs);
		out.writeInt(mtWt);
		out.writeInt(mtFl);
		out.writeInt(moScs);
		out.writeInt(moWt);
		out.writeInt(moFl);
	}

	@Override
	public final void readExternal(ObjectInput in) throws IOException {
		super.readExternal(in);

		queryTime = (String) Deserializer.read(in);
		queryType = in.readByte();
		queryCode = (String) Deserializer.read(in);
		mtTlMsg = in.readInt();
		moTlUsr = in.readInt();
		mtScs = in.readInt();
		mtWt = in.readInt();
		mtFl = in.readInt();
		moScs = in.readInt();
		moWt = in.readInt();
		moFl = in.readInt();
	}

	@Override
	public final void dump(PrintWriter writer) {
		// Prints every field, with the query type shown both as a number and through
		// QueryType.describe.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("SMGPQueryResponse.dump : show parameters !").append(Constants.NEWLINE);
		stringBuffer.append("\tquery_time = \"").append(queryTime).append("\"").append(Constants.NEWLINE);
		stringBuffer.append("\tquery_type = ").append(queryType).append(" (").append(QueryType.describe(queryType)).append(")").append(Constants.NEWLINE);
		stringBuffer.append("\tquery_code = \"").append(queryCode).append("\"").append(Constants.NEWLINE);
		stringBuffer.append("\tMT_TLMsg = ").append(mtTlMsg).append(Constants.NEWLINE);
		stringBuffer.append("\tMO_TLUsr = ").append(moTlUsr).append(Constants.NEWLINE);
		stringBuffer.append("\tMT_Scs = ").append(mtScs).append(Constants.NEWLINE);
		stringBuffer.append("\tMT_WT = ").append(mtWt).append(Constants.NEWLINE);
		stringBuffer.append("\tMT_FL = ").append(mtFl).append(Constants.NEWLINE);
		stringBuffer.append("\tMO_Scs = ").append(moScs).append(Constants.NEWLINE);
		stringBuffer.append("\tMO_WT = ").append(moWt).append(Constants.NEWLINE);
		stringBuffer.append("\tMO_FL = ").append(moFl).append(Constants.NEWLINE);
		writer.print(stringBuffer.toString());
	}
}
