/*
 * LCP option with code 19 that carries an address class byte followed by address bytes. isValid
 * checks the class against six known values, then checks the option length against an exact or
 * maximum size for that class, and then defers to the parent check. Because isValid reads
 * addressClass, it gives a meaningful result only after decode has set that field.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class MultilinkEndpointDiscriminator extends LCPOption {
	/**
	 * Zero until decode runs, so a fresh instance is checked as the null class.
	 */
	private int addressClass;
	private byte[] address;
	
	public MultilinkEndpointDiscriminator() {
		super(19);
	}
	
	public MultilinkEndpointDiscriminator(Option option) {
		super(option);
	}
	
	public final void finalize() {
		address = null;
	}
	
	/**
	 * Classes outside 0 to 5 fail first; for example, class 6 is logged as an invalid address
	 * class and its length is never checked.
	 */
	public final boolean isValid() {
		boolean status = false;
		
		switch(this.addressClass) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
				status = true;
				break;
		}
		if (status == false) {
			com.zalrelia.Logger.log(new StringBuffer().append("MultilinkEndpointDiscriminator.isValid : invalid address class(0x").append(com.zalrelia.Hex.toHex(this.addressClass)).append(")").toString(),17179869184L);
			return false;
		}
		// exact or maximum option length for each address class
		if ((this.addressClass == 0 && length != 3)
				|| (this.addressClass == 1 && length > 23)
				|| (this.addressClass == 2 && length != 7)
				|| (this.addressClass == 3 && length != 9)
				|| (this.addressClass == 4 && length > 23)
				|| (this.addressClass == 5 && length > 18)) {
			// For example, class 2 with length 7 passes on to super.isValid, while class 2 with
			// length 8 or class 5 with length 19 is logged here and rejected.
			com.zalrelia.Logger.log(new StringBuffer().append("MultilinkEndpointDiscriminator.isValid : invalid length(").append(length).append(") of class(").append(addressClass).append(")").toString(),17179869184L);
			return false;
		}
		return super.isValid();
	}

	public final void encode() throws PacketException {
		writeByte((byte)this.addressClass);
		// A null or empty address writes only the class byte.
		if(address != null && address.length > 0)
			writeBytes(address);
	}
	
	public final void decode() throws PacketException {
		this.addressClass = readByte();
		address = readBytes();
	}
	
	public final void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("MultilinkEndpointDiscriminator.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\tclass = 0x").append(Hex.toHex((byte)this.addressClass)).append(" (");
		switch(this.addressClass) {
			case 0 : output.append("null class"); break;
			case 1 : output.append("locally assigned address"); break;
			case 2 : output.append("internet protocol (IP) address"); break;
			case 3 : output.append("IEEE 802.1 globally assigned MAC address"); break;
			case 4 : output.append("PPP magic-number block"); break;
			case 5 : output.append("public switched network directory number"); break;
			default : output.append("unknow"); break;
		}
		output.append(")").append(Constants.NEWLINE);
		output.append("\taddress = 0x").append(Hex.toHex(address)).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
