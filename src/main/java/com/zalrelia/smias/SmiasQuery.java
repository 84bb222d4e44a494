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
 * mt/mo message query
 * 
 */

public final class SmiasQuery extends ResponsePacket {
	/**
	 * basic constructor of SMIASQuery
	 * 
	 */
	public SmiasQuery() {
		// Command id 6, status 0.
		super(6, 0);
	}
	
	/**
	 * 2nd constructor of SMIASQuery
	 * 
	 */
	public SmiasQuery(ResponsePacket m) {
		super(m);
	}
	
	/**
	 * finalize method(clean up all resources and release space in memory) of SMIASQuery
	 * 
	 */
	public final void finalize() {
		super.finalize();
		queryTime = null;
		queryCode = null;
	}
	
	/**
	 * test validity of SMIASQuery packet
	 * 
	 */
	public final boolean isValid() {
		// query_time
		if (queryTime == null || queryTime.length() != 8) {
			Logger.log("SMIASQuery.isValid : invalid query_time !", 
					17179869184L, "SMIAS_QUERY");
			return false;
		}
		// query_type
		if (queryType != 0x00 && queryType != 0x01) {
			Logger.log("SMIASQuery.isValid : invalid query_type !", 
					17179869184L, "SMIAS_QUERY");
			return false;
		}
		// query_code
		if (queryCode != null && queryCode.length() > 10) {
			Logger.log("SMIASQuery.isValid : invalid query_code !", 
					17179869184L, "SMIAS_QUERY");
			return false;
		}		
		return super.isValid();		
	}
	
	/**
	 * encode specific parameters of SMIASQuery packet
	 * 
	 */
	public final void encodeBody() throws PacketException {
		// Field order must match decodeBody.
		writeString(queryTime, (byte) 0);
		writeByte(queryType);
		writeString(queryCode, (byte) 0);
	}
	
	/**
	 * decode specific parameters of SMIASQuery packet
	 * 
	 */
	public final void decodeBody() throws PacketException {
		// No length checks happen here. Call isValid to enforce the 8 and 10 limits.
		queryTime = readString((byte) 0);
		queryType = readByte();
		queryCode= readString((byte) 0);
	}
	
	/**
	 * write out the essential data of SMIASQuery to ObjectOutput
	 * 
	 */
	public final void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
		
		ObjectSerializer.write(oo, queryTime);
		oo.writeByte(queryType);
		ObjectSerializer.write(oo, queryCode);
	}
	
	/**
	 * read in the essential data of SMIASQuery from ObjectInput
	 * 
	 */
	public final void readExternal(ObjectInput oi) throws IOException {
		super.readExternal(oi);
		
		// Same order as writeExternal.
		queryTime = (String)Deserializer.read(oi);
		queryType = oi.readByte();
		queryCode = (String)Deserializer.read(oi);
	}
	
	
	/**
	 * dump out the specific parameters of SMIASQuery
	 */
	public final void dump(PrintWriter pw) {
		StringBuffer sb = new StringBuffer();
		sb.append("SMIASQuery.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		sb.append("	query_time = \"").append(queryTime).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	query_type = ").append(queryType).append(" (").append(QueryType.describe(queryType)).append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	query_code = \"").append(queryCode).append("\"").append(Constants.LINE_SEPARATOR);
		pw.print(sb.toString());
	}
	
	// 8 characters
	private String queryTime;
	// 0 : query day's total, 1 : query day's detail
	private byte queryType;
	// at most 10 characters
	private String queryCode;
}
