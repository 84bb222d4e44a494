/*
 * Models an SMGP query packet that carries a query time, a query type, an optional query code and
 * a trailing reserved string. isValid checks the three query fields before the parent's checks.
 * The same four fields are written and read in one fixed order both in the packet body and in Java
 * externalization.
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

public final class SMGPQuery extends SmgpPacket {
	private String queryTime;
	private byte queryType;
	private String queryCode;
	/**
	 * Default for the trailing 8-character field. decodeBody overwrites it with the value
	 * received.
	 */
	private String reserved = "19751204";

	public SMGPQuery() {
		super(7, 0);
	}

	public SMGPQuery(SmgpPacket packet) {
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
		reserved = null;
	}

	@Override
	public final boolean isValid() {
		// The query time must be exactly 8 characters. Null or any other length fails.
		if (queryTime == null || queryTime.length() != 8) {
			Logger.log("SMGPQuery.isValid : invalid query_time !", 17179869184L, "SMGP_QUERY");
			return false;
		}
		// Only types 0 and 1 pass.
		if ((queryType != 0) && (queryType != 1)) {
			Logger.log("SMGPQuery.isValid : invalid query_type !", 17179869184L, "SMGP_QUERY");
			return false;
		}
		// The query code may be null; otherwise it may have at most 10 characters, the width
		// encodeBody uses.
		if (queryCode != null && queryCode.length() > 10) {
			Logger.log("SMGPQuery.isValid : invalid query_code !", 17179869184L, "SMGP_QUERY");
			return false;
		}
		return super.isValid();
	}

	@Override
	public final void encodeBody() throws PacketException {
		// The order must match decodeBody: time, type, code, reserved.
		writeFixedString(queryTime, 8);
		writeByte(queryType);
		writeString(queryCode, 10);
		writeFixedString(reserved, 8);
	}

	@Override
	public final void decodeBody() throws PacketException {
		queryTime = readFixedString(8);
		queryType = readByte();
		queryCode = readString(10);
		reserved = readFixedString(8);
	}

	@Override
	public final void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// The write order after the parent's state must match readExternal.
		ObjectSerializer.write(out, queryTime);
		out.writeByte(queryType);
		ObjectSerializer.write(out, queryCode);
		ObjectSerializer.write(out, reserved);
	}

	@Override
	public final void readExternal(ObjectInput in) throws IOException {
		super.readExternal(in);

		queryTime = (String) Deserializer.read(in);
		queryType = in.readByte();
		queryCode = (String) Deserializer.read(in);
		reserved = (String) Deserializer.read(in);
	}

	@Override
	public final void dump(PrintWriter writer) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("SMGPQuery.dump : show parameters !").append(Constants.NEWLINE);
		stringBuffer.append("\tquery_time = \"").append(queryTime).append("\"").append(Constants.NEWLINE);
		stringBuffer.append("\tquery_type = ").append(queryType).append(" (").append(QueryType.describe(queryType)).append(")").append(Constants.NEWLINE);
		stringBuffer.append("\tquery_code = \"").append(queryCode).append("\"").append(Constants.NEWLINE);
		stringBuffer.append("\treserved = \"").append(reserved).append("\"").append(Constants.NEWLINE);
		writer.print(stringBuffer.toString());
	}
}
