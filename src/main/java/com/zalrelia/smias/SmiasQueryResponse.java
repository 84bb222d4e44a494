package com.zalrelia.smias;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;
import com.zalrelia.smgp.QueryType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * SMIAS
 * resp(mt/mo message query)
 * 
 */

public final class SmiasQueryResponse extends ResponsePacket {
	/**
	 * basic constructor of SMIASQueryResponse
	 * 
	 */
	public SmiasQueryResponse() {
		// Status defaults to 0. The one-argument constructor sets another status with the same
		// command id.
		super(-2147483642, 0);
	}
	
	/**
	 * 2nd constructor of SMIASQueryResponse
	 * 
	 * @param commandStatus command status
	 */
	public SmiasQueryResponse(int commandStatus) {
		super(-2147483642, commandStatus);
	}
	
	/**
	 * 3rd constructor of SMIASQueryResponse
	 * 
	 */
	public SmiasQueryResponse(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * finalize method(clean up all resources and release space in memory) of SMIASQueryResponse
	 * 
	 */
	public final void finalize() {
		// Only the two string fields are dropped. The int counters need no clearing.
		super.finalize();
		queryTime = null;
		queryCode = null;
	}
	
	/**
	 * test validity of SMIASQueryResponse packet
	 * 
	 */
	public final boolean isValid() {
		// query_time
		if (queryTime == null || queryTime.length() != 8) {
			Logger.log("SMIASQueryResponse.isValid : invalid query_time !", 
					17179869184L, "SMIAS_QUERY_RESPONSE");
			return false;
		}
		// query_type
		if (queryType != 0x00 && queryType != 0x01) {
			Logger.log("SMIASQueryResponse.isValid : invalid query_type !", 
					17179869184L, "SMIAS_QUERY_RESPONSE");
			return false;
		}
		// query_code
		if (queryCode != null && queryCode.length() > 10) {
			Logger.log("SMIASQueryResponse.isValid : invalid query_code !", 
					17179869184L, "SMIAS_QUERY_RESPONSE");
			return false;
		}		
		return super.isValid();		
	}
	
	/**
	 * encode specific parameters of SMIASQueryResponse packet
	 * 
	 */
	public final void encodeBody() throws PacketException {
		// There is no terminator or length prefix, and the peer relies on the fixed 8-character
		// width.
		writeFixedString(queryTime, 8);
		writeByte(queryType);
		writeFixedString(queryCode, 10);
		// These eight counters must keep the same order in decodeBody, writeExternal and
		// readExternal.
		writeInt(mtTlMsg);
		writeInt(moTlUsr);
		writeInt(mtScs);
		writeInt(mtWt);
		writeInt(mtFl);
		writeInt(moScs);
		writeInt(moWt);
		writeInt(moFl);
	}
	
	/**
	 * decode specific parameters of SMIASQueryResponse packet
	 * 
	 */
	public final void decodeBody() throws PacketException {
		// The body has a fixed size: 8 for query_time, 1 for query_type, 10 for query_code and
		// eight four-byte counters, 51 in all.
		queryTime = readFixedString(8);
		queryType = readByte();
		queryCode = readFixedString(10);
		mtTlMsg = readInt();
		moTlUsr = readInt();
		mtScs = readInt();
		mtWt = readInt();
		mtFl = readInt();
		moScs = readInt();
		moWt = readInt();
		moFl = readInt();
	}
	
	/**
	 * write out the essential data of SMIASQueryResponse to ObjectOutput
	 * 
	 */
	public final void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
		
		// Same field order as readExternal. Strings go through ObjectSerializer to pair with
		// Deserializer.read.
		ObjectSerializer.write(oo, queryTime);
		oo.writeByte(queryType);
		ObjectSerializer.write(oo, queryCode);
		oo.writeInt(mtTlMsg);
		oo.writeInt(moTlUsr);
		oo.writeInt(mtScs);
		oo.writeInt(mtWt);
		oo.writeInt(mtFl);
		oo.writeInt(moScs);
		oo.writeInt(moWt);
		oo.writeInt(moFl);
	}
	
	/**
	 * read in the essential data of SMIASQueryResponse from ObjectInput
	 * 
	 */
	public final void readExternal(ObjectInput oi) throws IOException {
		super.readExternal(oi);
		
		queryTime = (String)Deserializer.read(oi);
		queryType = oi.readByte();
		queryCode = (String)Deserializer.read(oi);
		mtTlMsg = oi.readInt();
		moTlUsr = oi.readInt();
		mtScs = oi.readInt();
		mtWt = oi.readInt();
		mtFl = oi.readInt();
		moScs = oi.readInt();
		moWt = oi.readInt();
		moFl = oi.readInt();
	}
	
	
	/**
	 * dump out the specific parameters of SMIASQueryResponse
	 */
	public final void dump(PrintWriter pw) {
		StringBuffer sb = new StringBuffer();
		sb.append("SMIASQueryResponse.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		sb.append("	query_time = \"").append(queryTime).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	query_type = ").append(queryType).append(" (").append(QueryType.describe(queryType)).append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	query_code = \"").append(queryCode).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	MT_TLMsg = ").append(mtTlMsg).append(Constants.LINE_SEPARATOR);
		sb.append("	MO_TLUsr = ").append(moTlUsr).append(Constants.LINE_SEPARATOR);
		sb.append("	MT_Scs = ").append(mtScs).append(Constants.LINE_SEPARATOR);
		sb.append("	MT_WT = ").append(mtWt).append(Constants.LINE_SEPARATOR);
		sb.append("	MT_FL = ").append(mtFl).append(Constants.LINE_SEPARATOR);
		sb.append("	MO_Scs = ").append(moScs).append(Constants.LINE_SEPARATOR);
		sb.append("	MO_WT = ").append(moWt).append(Constants.LINE_SEPARATOR);
		sb.append("	MO_FL = ").append(moFl).append(Constants.LINE_SEPARATOR);
		pw.print(sb.toString());
	}
	
	// 8 characters
	private String queryTime;
	// 0 : query day's total, 1 : query day's detail
	private byte queryType;
	// at most 10 characters
	private String queryCode;
	// MT_TLMsg
	private int mtTlMsg;
	// MO_TLUsr
	private int moTlUsr;
	// MT_Scs
	private int mtScs;
	// MT_WT
	private int mtWt;
	// MT_FL
	private int mtFl;
	// MO_Scs
	private int moScs;
	// MO_WT
	private int moWt;
	// MO_FL
	private int moFl;
}
