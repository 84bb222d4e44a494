package com.zalrelia.common.data;

import com.zalrelia.Constants;
import com.zalrelia.Hex;

import java.io.PrintWriter;

/**
 * One callback number of a PPP callback option: an address type byte and the number string.
 */
public final class CallbackEntry {
	private int type;
	private String number;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * An entry needs a number.
	 */
	public boolean isValid() {
		return number != null && number.length() > 0;
	}

	public void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("CallbackEntry.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\ttype = 0x").append(Hex.toHex((byte)type)).append(Constants.NEWLINE);
		output.append("\tnumber = ").append(number).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
