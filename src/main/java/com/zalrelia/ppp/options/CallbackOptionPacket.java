/*
 * Serves as the base for callback options whose body is a type byte followed by entries, each a
 * type byte and a number string. decode builds the entry list only when bytes remain after the
 * type, and it keeps only entries that pass CallbackEntry.isValid. encode writes the type and then
 * every non-null entry in list order. isValid accepts codes 1 to 4, and dumpNamed lets each
 * subclass print under its own name.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.common.data.CallbackEntry;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;
import java.util.Vector;

public class CallbackOptionPacket extends Option {
	/**
	 * Separate from the inherited option code; this is the first byte of the body.
	 */
	private int type;
	/**
	 * Stays null when the body holds only the type byte, so every loop over it tests for null
	 * first.
	 */
	private Vector<CallbackEntry> numbers;
	
	public CallbackOptionPacket() {
	}
	
	public CallbackOptionPacket(int type) {
		super(type);
	}
	
	public CallbackOptionPacket(Option option) {
		super(option);
	}
	
	public void finalize() {
		super.finalize();
		if(numbers != null) {
			numbers.removeAllElements();
			numbers = null;
		}
	}
	
	/**
	 * Codes outside 1 to 4 are logged and return false before super.isValid is reached.
	 */
	public final boolean isValid() {
		boolean status = false;
		
		switch(this.code) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
				status = true;
				break;
		}
		if(status == false) {
			com.zalrelia.Logger.log("CallbackOptionPacket.isValid : not a valid command !",17179869184L);
			return false;
		}
		return super.isValid();
	}
	
	public void encode() throws PacketException {
		int i;
		CallbackEntry number;
		
		writeByte((byte)type);
		for(i = 0; numbers != null && i < numbers.size(); i++) {
			number = numbers.elementAt(i);
			if(number == null)
				continue;
			writeByte((byte)number.getType());
			// Passes the same byte argument that decode passes to readString, which keeps the two
			// sides symmetric.
			writeString(number.getNumber(),(byte)0);
		}
	}
	
	public void decode() throws PacketException {
		CallbackEntry number;
		type = readByte();
		if(!this.isEnd()) {
			numbers = new Vector<CallbackEntry>();
			// Reads pairs until isEnd reports no more input. An entry that fails isValid is
			// consumed but dropped, so a later encode writes fewer entries than were read.
			while(!isEnd()) {
				number = new CallbackEntry();
				number.setType(readByte());
				number.setNumber(readString((byte)0));
				if(number.isValid())
					numbers.addElement(number);
			}
		}
	}
	
	public final void dumpNamed(String title,PrintWriter out) {
		int i;
		CallbackEntry number;
		StringBuffer output = new StringBuffer();
		
		output.append(title).append(".dump : show parameters !").append(Constants.NEWLINE);
		output.append("\ttype = 0x").append(Hex.toHex((byte)this.code)).append(" (");
		switch(code) {
			case 1 : output.append("no callback"); break;
			case 2 : output.append("a user-specifiable number"); break;
			case 3 : output.append("a pre-specified or administrator specified number"); break;
			case 4 : output.append("any of a list of numbers"); break;
			default : output.append("reserved"); break;
		}
		output.append(")").append(Constants.NEWLINE);
		output.append("\tlength = ").append(this.length).append(Constants.NEWLINE);
		out.print(output.toString());
		output.setLength(0);
		// Each entry prints itself straight to out after the header has already been written.
		for(i = 0; numbers != null && i < numbers.size(); i++) {
			number = numbers.elementAt(i);
			if(number != null)
				number.dump(out);
		}
		out.print(output.toString());
	}
}
