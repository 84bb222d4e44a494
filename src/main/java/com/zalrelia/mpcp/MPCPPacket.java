/*
 * Base for the MPCP packet types, adding a command-id check, header-field encoding and a text dump
 * to the generic Packet. isValid accepts only command ids that CommandIds classes as a request or
 * a response, then defers to Packet's own checks.
 */
package com.zalrelia.mpcp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.smias.StatusCodes;

import java.io.PrintWriter;

public class MPCPPacket extends Packet {

    public MPCPPacket() {
        super();
    }

    public MPCPPacket(final int commandId, final int commandStatus) {
        super(commandId, commandStatus);
    }

    public MPCPPacket(final MPCPPacket parent) {
        super(parent);
    }

    public final void copyFrom(Packet parent) {
        super.copyFrom(parent);
    }

    public boolean isValid() {
        if (!(CommandIds.isRequest(this.commandId) || CommandIds.isResponse(this.commandId))) {
            Logger.log("MPCPPacket.isValid : not a valid command !", 17179869184L);
            return false;
        }

        return super.isValid();
    }

    /**
     * Writes command id, status and sequence as three ints, and decodeBody reads them in the same
     * order; MPCPDeliver overrides both with its own body layout.
     */
    public void encodeBody() throws PacketException {
        writeInt(this.commandId);
        writeInt(this.status);
        writeInt(this.sequence);

    }

    public void decodeBody() throws PacketException {
        this.commandId = this.readInt();
        this.status = this.readInt();
        this.sequence = this.readInt();
    }

    public void dump(PrintWriter output) {
        StringBuffer sb = new StringBuffer();
        sb.append("MPCPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);

        sb.append("\tcommand_id = 0x").append(Hex.toHex(this.commandId))
                .append(" (").append(CommandIds.getName(this.commandId)).append(")").append(Constants.LINE_SEPARATOR);

        // Status is shown both as a number and with the text StatusCodes gives for it.
        sb.append("\tcommand_status = ").append(this.status)
                .append(" (").append(StatusCodes.getDescription(this.status)).append(") ").append(Constants.LINE_SEPARATOR);

        sb.append("\tsequence_id = ").append(this.sequence).append(Constants.LINE_SEPARATOR);

        output.print(sb.toString());
    }

}
