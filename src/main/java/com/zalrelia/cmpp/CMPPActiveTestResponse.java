/*
 * Carries the one-byte success_id of an active-test response and moves it between the wire body
 * (encodeBody and decodeBody), Java externalization (writeExternal and readExternal) and a text
 * dump. The command id is fixed by the two status constructors, while the copy constructor takes
 * its fields from a parent packet.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class CMPPActiveTestResponse extends CmppPacket {
    private byte successId;

    public CMPPActiveTestResponse() {
        super(-2147483640, 0);
    }

    public CMPPActiveTestResponse(final int commandStatus) {
        super(-2147483640, commandStatus);
    }

    public CMPPActiveTestResponse(final CmppPacket parent) {
        super(parent);
    }

    public final void encodeBody() throws PacketException {
        writeByte(this.successId);
    }

    public final void decodeBody() throws PacketException {
        // a missing body is recorded as success_id 2 ("absent")
        if (!isEnd()) {
            // readByte runs only while isEnd reports data left, so a response with an empty body
            // still decodes.
            this.successId = readByte();
        } else {
            this.successId = 2;
        }
    }

    public final void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeByte(this.successId);
    }

    public final void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);

        // Read after super.readExternal, mirroring the order in writeExternal, or every field
        // after the parent's would shift.
        this.successId = in.readByte();
    }

    public final void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("CMPPActiveTestResponse.dump : show parameters !").append(Constants.LINE_SEPARATOR);

        // Values 0, 1 and 2 get names; any other byte, negatives included, prints as reserved.
        sb.append("\tsuccess_id = ").append(this.successId).append(" (")
                .append(this.successId == 0 ? "success"
                        : (
                        this.successId == 1 ? "failure"
                                : (
                                (this.successId == 2 ? "absent!" : "reserved")
                        )
                )
                )
                .append(")")
                .append(Constants.LINE_SEPARATOR);

        out.print(sb.toString());
    }

}
