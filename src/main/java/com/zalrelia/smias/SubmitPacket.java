/*
 * Carries one submitted short message: isValid checks each field's range and length, encodeBody
 * writes the fields in wire order, and decodeBody reads them back in that same order, so the two
 * must change together. writeExternal and readExternal move the same fields through an object
 * stream in their own layout, which must likewise match each other. dump prints every field with
 * readable labels for the coded values.
 */
package com.zalrelia.smias;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * SMIAS submit packet implementation
 * 
 */

public final class SubmitPacket extends ResponsePacket {
	/**
	 * 1st constructor of SMIASSubmit
	 * 
	 */
	public SubmitPacket() {
		// Fields keep their defaults, so destinationCount is 0 and isValid fails until
		// destinations and a message are set.
		super(4, 0);
	}
	
	/**
	 * 2nd constructor of SMIASSubmit
	 * 
	 */
	public SubmitPacket(ResponsePacket m) {
		// Only the superclass constructor runs, so this class's own fields start at their defaults
		// rather than being taken from the given packet.
		super(m);
	}
	
	/**
	 * finalize method(clean up the resources and release space in memory) of SMIASSubmit
	 * 
	 */
	public final void finalize() {
		// The superclass clean-up runs first; then the reference fields are cleared, while the
		// primitive fields keep their values.
		super.finalize();
		spId = null;
		serviceType = null;
		validityPeriod = null;
		schedule = null;
		feeUser = null;
		sourceAddress = null;
		destinationAddresses = null;
		shortMessage = null;
	}
	
	/**
	 * test validity of SMIASSubmit packet
	 * 
	 */
	public final boolean isValid() {
		// priority_level
		if (index < 0 || index > 9) {
			// Each failed check logs with the tag SMIAS_SUBMIT and returns false at once, so only
			// the first problem found is reported.
			Logger.log("SMIASSubmit.isValid : invalid priority_level !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// service_type
		if (serviceType != null && serviceType.length() > 10) {
			Logger.log("SMIASSubmit.isValid : service_type length exceed !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// fee_user_type
		if (feeUserType < 0 || feeUserType > 3) {
			Logger.log("SMIASSubmit.isValid : invalid fee_user_type !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// fee_user
		if ((feeUserType == 1 || feeUserType == 2) && feeUser != null) {
			// Fee user types 1 and 2 must carry no fee_user. With the default type 1, an empty
			// string here also fails, which is why decodeBody turns an empty fee_user into null.
			Logger.log("SMIASSubmit.isValid : fee_user is not null !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		if (feeUserType == 3 && (feeUser == null || feeUser.length() == 0)) {
			// Type 3 needs a non-empty fee_user; type 0 accepts either.
			Logger.log("SMIASSubmit.isValid : null fee_user !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		if (feeUser != null && feeUser.length() > 21) {
			// The 21-character cap applies whatever the fee user type.
			Logger.log("SMIASSubmit.isValid : fee_user length exceed !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// sp_id
		if (spId != null && spId.length() > 6) {
			Logger.log("SMIASSubmit.isValid : sp_id length exceed !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// fee_type
		if (feeType < 0 || feeType > 5) {
			Logger.log("SMIASSubmit.isValid : invalid fee_type !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// info_fee
		if (infoFee < 0 || infoFee > 999999) {
			Logger.log("SMIASSubmit.isValid : info_fee exceed !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// validity_period
		if (validityPeriod != null) {
			// A validity period may be null, empty or exactly 16 characters; for example, a
			// 12-character value is rejected.
			if (validityPeriod.length() != 16 && validityPeriod.length() != 0) {
				Logger.log("SMIASSubmit.isValid : invalid validity_period !", 
						17179869184L, "SMIAS_SUBMIT");
				return false;
			}
		}
		// schedule
		if (schedule != null) {
			if (schedule.length() != 16 && schedule.length() != 0) {
				Logger.log("SMIASSubmit.isValid : invalid schedule !", 
						17179869184L, "SMIAS_SUBMIT");
				return false;
			}
		}
		// source_address
		if (sourceAddress != null && sourceAddress.length() > 20) {
			Logger.log("SMIASSubmit.isValid : source_address length exceed !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// count_of_destination
		if (destinationCount <= 0 || destinationCount >= 256) {
			// The count must be at least 1 because encodeBody writes it and then loops over that
			// many addresses.
			Logger.log("SMIASSubmit.isValid : invalid count_of_destination or too much count_of_destination !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// destination_address
		if (destinationAddresses == null || destinationAddresses.length != destinationCount) {
			// The array length must equal the count, so the loops in encodeBody and dump never
			// index past the array.
			Logger.log("SMIASSubmit.isValid : null destination_address or not according to count_of_destination !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		for (int i = 0; i < destinationCount; i++) {
			// Null entries pass this check; only their length is limited.
			if (destinationAddresses[i] != null && destinationAddresses[i].length() > 20) {
				Logger.log("SMIASSubmit.isValid : destination_address length exceed !", 
						17179869184L, "SMIAS_SUBMIT");
				return false;
			}
		}
		// data_coding
		if (dataCoding != 0 && dataCoding != 3
				&& dataCoding != 4 && dataCoding != 8 
				&& dataCoding != 15) {
			Logger.log("SMIASSubmit.isValid : data_coding not defined in SMIAS !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// sm_length
		if (smLength <= 0 || smLength > 255 || (dataCoding == 0 && smLength > 160) 
				|| ((dataCoding == 8 || dataCoding == 15) 
				&& smLength > 140)) {
			// The length cap depends on the coding: 160 for coding 0, 140 for codings 8 and 15,
			// and 255 for codings 3 and 4. For example, 150 bytes with coding 8 fail.
			Logger.log("SMIASSubmit.isValid : invalid sm_length !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// short_message
		if (shortMessage == null || shortMessage.length != smLength) {
			// The array must hold exactly smLength bytes, because encodeBody writes the length
			// byte and then the whole array.
			Logger.log("SMIASSubmit.isValid : invalid short_message !", 
					17179869184L, "SMIAS_SUBMIT");
			return false;
		}
		// The command id is checked last, by the superclass.
		return super.isValid();		
	}
	
	/**
	 * encode specific parameters of SMIASSubmit packet
	 * 
	 */
	public final void encodeBody() throws PacketException {
		// Strings are written zero-terminated, and decodeBody reads them back in this exact order.
		writeString(spId, (byte) 0);
		writeString(serviceType, (byte) 0);
		writeByte(feeType);
		writeInt(infoFee);
		writeByte(protocolId);
		writeByte(messageMode);
		// The priority is the packet's queue index. isValid keeps it at 0 to 9, and decodeBody reads
		// it back unsigned.
		writeByte((byte)index);
		writeString(validityPeriod, (byte) 0);
		writeString(schedule, (byte) 0);
		writeByte(feeUserType);
		writeString(feeUser, (byte) 0);
		writeString(sourceAddress, (byte) 0);
		// The count goes out as one byte, followed by that many zero-terminated addresses.
		writeByte(destinationCount);
		for (int i = 0; i < destinationCount; i++) {
			writeString(destinationAddresses[i], (byte) 0);
		}
		writeByte(dataCoding);
		// The length is cast to one byte; since isValid keeps it at 255 or less, decodeBody reads
		// back the same value with its unsigned read. For example, 200 is sent as the byte -56 and
		// read as 200.
		writeByte((byte)smLength);
		writeBytes(shortMessage);
		// A single zero byte closes the body, and decodeBody rejects any other value.
		writeByte((byte)0);
	}
	
	/**
	 * decode specific parameters of SMIASSubmit packet
	 * 
	 */
	public final void decodeBody() throws PacketException {
		spId = readString((byte) 0);
		serviceType = readString((byte) 0);
		feeType = readByte();
		infoFee = readInt();
		protocolId = readByte();
		messageMode = readByte();
		index = readUnsignedByte();
		validityPeriod = readString((byte) 0);
		schedule = readString((byte) 0);
		feeUserType = readByte();
		feeUser = readString((byte) 0);
		// An empty fee_user is none, as a null one is sent; isValid wants none for types 1 and 2.
		if (feeUser != null && feeUser.length() == 0) feeUser = null;
		sourceAddress = readString((byte) 0);
		// The count is read as a signed byte, so a negative value is rejected below before it can
		// be used as an array size.
		destinationCount = readByte();
		if (destinationCount < 0) {
			throw new PacketException("invalid count_of_destination(" + destinationCount + ")");
		}
		destinationAddresses = new String[destinationCount];
		for (int i = 0; i < destinationCount; i++) {
			destinationAddresses[i] = readString((byte) 0);
		}
		dataCoding = readByte();
		// The unsigned read keeps lengths 128 to 255 positive; for example, the byte 0xC8 gives
		// 200 bytes to read.
		smLength = readUnsignedByte();
		shortMessage = readBytes(smLength);
		// The trailing byte written by encodeBody must be zero, or the packet is rejected.
		byte b = readByte();
		if (b != 0) {
			throw new PacketException("invalid end(" + b + ") of short message");
		}
	}
	
	/**
	 * write out the essential data of SMIASSubmit to ObjectOutput
	 * 
	 */
	public final void writeExternal(ObjectOutput oo) throws IOException {
		// The superclass fields come first, and readExternal reads them back in the same position.
		super.writeExternal(oo);
		
		ObjectSerializer.write(oo, spId);
		ObjectSerializer.write(oo, serviceType);
		oo.writeByte(feeType);
		oo.writeInt(infoFee);
		oo.writeByte(protocolId);
		oo.writeByte(messageMode);
		ObjectSerializer.write(oo, validityPeriod);
		ObjectSerializer.write(oo, schedule);
		oo.writeByte(feeUserType);
		ObjectSerializer.write(oo, feeUser);
		ObjectSerializer.write(oo, sourceAddress);
		oo.writeByte(destinationCount);
		// The real array length is written after the count, so readExternal can rebuild the array
		// even when the two differ; a null array is written as length 0.
		int len = (destinationAddresses != null) ? destinationAddresses.length : 0;
		oo.writeInt(len);
		for (int i = 0; i < len; i++) {
			ObjectSerializer.write(oo, destinationAddresses[i]);			
		}
		oo.writeByte(dataCoding);
		// Here the length is a full int, unlike the single byte used on the wire.
		oo.writeInt(smLength);
		ObjectSerializer.write(oo, shortMessage);
	}
	
	/**
	 * read in the essential data of SMIASSubmit from ObjectInput
	 * 
	 */
	public final void readExternal(ObjectInput oi) throws IOException {
		super.readExternal(oi);
		
		spId = (String)Deserializer.read(oi);
		serviceType = (String)Deserializer.read(oi);
		feeType = oi.readByte();
		infoFee = oi.readInt();
		protocolId = oi.readByte();
		messageMode = oi.readByte();
		validityPeriod = (String)Deserializer.read(oi);
		schedule = (String)Deserializer.read(oi);
		feeUserType = oi.readByte();
		feeUser = (String)Deserializer.read(oi);
		sourceAddress = (String)Deserializer.read(oi);
		destinationCount = oi.readByte();
		// When len is 0, no array is made and destinationAddresses keeps whatever it held before.
		int len = oi.readInt();
		if (len > 0) {
			destinationAddresses = new String[len];
		}
		for (int i = 0; i < len; i++) {
			destinationAddresses[i] = (String)Deserializer.read(oi);
		}		
		dataCoding = oi.readByte();
		smLength = oi.readInt();
		// The message bytes come back whole, with no check against smLength.
		shortMessage = (byte[])Deserializer.read(oi); 
	}
	
	
	/**
	 * dump out the specific parameters of SMIASSubmit
	 */
	public final void dump(PrintWriter pw) {
		StringBuffer sb = new StringBuffer();
		sb.append("SMIASSubmit.dump : show parameters !").append(Constants.LINE_SEPARATOR);
		sb.append("	sp_id = \"").append(spId).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	service_type = \"").append(serviceType).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	fee_type = ").append(feeType).append(" (");
		// Fee type labels cover 0 to 5, the range isValid accepts; any other value prints as
		// reserved.
		switch (feeType) {
		case 0: sb.append("billing");
			break;
		case 1: sb.append("free");
			break;
		case 2: sb.append("every piece");
			break;
		case 3: sb.append("monthly payment");
			break;
		case 4: sb.append("upper limited");
			break;
		case 5: sb.append("self charge");
			break;
		default: sb.append("reserved");
			break;
		}
		sb.append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	info_fee = ").append(infoFee).append(Constants.LINE_SEPARATOR);
		sb.append("	protocol_id = 0x").append(Hex.toHexString(protocolId)).append(Constants.LINE_SEPARATOR);
		sb.append("	message_mode = 0x").append(Hex.toHexString(messageMode)).append(Constants.LINE_SEPARATOR);
		sb.append("	validity_period = \"").append(validityPeriod).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	schedule = \"").append(schedule).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	fee_user_type = 0x").append(Hex.toHexString(feeUserType)).append(" (");
		// Fee user type labels cover 0 to 3, the range isValid accepts.
		switch (feeUserType) {
		case 0: sb.append("charge destination");
			break;
		case 1: sb.append("charge source");
			break;
		case 2: sb.append("charge SP");
			break;
		case 3: sb.append("charge others");
			break;
		default: sb.append("reserved");
			break;
		}
		sb.append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	fee_user = \"").append(feeUser).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	source_address = \"").append(sourceAddress).append("\"").append(Constants.LINE_SEPARATOR);
		sb.append("	count_of_destination = ").append(destinationCount).append(Constants.LINE_SEPARATOR);
		// The loop follows destinationCount, so it relies on the array holding at least that many
		// entries, as isValid and decodeBody ensure.
		for (int i = 0; i < destinationCount; i++) {
			sb.append("	destination_address[").append(i).append("] = \"").append(destinationAddresses[i]).append("\"").append(Constants.LINE_SEPARATOR);
		}
		// The coding name comes from SmsCharsetType.nameOf.
		sb.append("	data_coding = ").append(dataCoding).append(" (").append(SmsCharsetType.nameOf(dataCoding)).append(")").append(Constants.LINE_SEPARATOR);
		sb.append("	sm_length = ").append(smLength).append(Constants.LINE_SEPARATOR);
		sb.append("	short_message = 0x").append(Hex.toHexString(shortMessage)).append(Constants.LINE_SEPARATOR);
		pw.print(sb.toString());
	}
	
	// message mode
	public byte messageMode;
	// destination number of this message
	public byte destinationCount;
	// destination address of this message
	public String[] destinationAddresses;
	// length of short message
	public int smLength;
	// short message
	public byte[] shortMessage;
	/**
	 * isValid limits this to 6 characters; it is encoded zero-terminated.
	 */
	public String spId;
	/**
	 * isValid limits this to 10 characters.
	 */
	public String serviceType;
	// fee type of this message
	public byte feeType = 1;
	// information fee of this service
	public int infoFee;
	/**
	 * Sent and read as a raw byte with no range check; dump shows it in hex.
	 */
	public byte protocolId;
	// 16 characters, or empty
	public String validityPeriod;
	// 16 characters, or empty
	public String schedule;
	// type of bearer : 0=user of destination, 1=user of source, 2=SP, 3=others (given in fee_user)
	public byte feeUserType = 1;
	// charged user, required when fee_user_type is 3
	public String feeUser;
	// source address 
	public String sourceAddress;
	// data coding method used for the short message
	public byte dataCoding;	
}
