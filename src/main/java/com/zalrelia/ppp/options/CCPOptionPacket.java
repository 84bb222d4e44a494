/*
 * Serves as the base for CCP options. It keeps a fixed set of accepted codes and rejects any other
 * code before the generic Option checks run. dump prints a code-to-name table. Subclasses override
 * dump and add encode and decode for their bodies.
 */
package com.zalrelia.ppp.options;

import com.zalrelia.Constants;
import com.zalrelia.Hex;

import java.io.PrintWriter;

public class CCPOptionPacket extends Option {
	public CCPOptionPacket() {
	}
	
	public CCPOptionPacket(int type) {
		super(type);
	}
	
	public CCPOptionPacket(Option option) {
		super(option);
	}
	
	/**
	 * Codes 0 to 3 and 16 to 21 go on to super.isValid. Any other code, for example 4, is logged
	 * and returns false without consulting the parent check.
	 */
	public final boolean isValid() {
		boolean status = false;
		
		switch(this.code) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
				status = true;
				break;
		}
		if(status == false) {
			com.zalrelia.Logger.log("CCPOptionPacket.isValid : not a valid command !",17179869184L);
			return false;
		}
		return super.isValid();
	}
	
	public void dump(PrintWriter out) {
		StringBuffer output = new StringBuffer();
		output.append("CCPOptionPacket.dump : show parameters !").append(Constants.NEWLINE);
		output.append("\ttype = 0x").append(Hex.toHex((byte)this.code)).append(" (");
		// Codes outside 0 to 3 and 16 to 21 print as reserved, which is the same set that isValid
		// rejects.
		switch(this.code) {
			case 0 : output.append("OUI"); break;
			case 1 : output.append("predictor type1"); break;
			case 2 : output.append("predictor type2"); break;
			case 3 : output.append("puddle jumper"); break;
			case 16 : output.append("hewlett packard ppc"); break;
			case 17 : output.append("stac electronics lzs"); break;
			case 18 : output.append("microsoft ppc"); break;
			case 19 : output.append("gandalf fza"); break;
			case 20 : output.append("v42bis compression"); break;
			case 21 : output.append("bsd lzw compress"); break;
			default : output.append("reserved"); break;
		}
		output.append(")").append(Constants.NEWLINE);
		output.append("\tlength = ").append(this.length).append(Constants.NEWLINE);
		out.print(output.toString());
	}
}
