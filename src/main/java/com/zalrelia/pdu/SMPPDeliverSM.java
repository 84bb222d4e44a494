/*
 * Reads a delivery PDU's body fields in their fixed wire order and converts between receipt fields
 * and the receipt text carried in shortMessage. This happens only when bit 0x04 of esmClass is
 * set. buildBody writes that text from receiptId, submitted, delivered, submitDate, doneDate, stat
 * and error before sending. parseBody runs the parent's parsing, then pulls those fields back out
 * of the text. Both methods share the inherited shortMessage, messageLength, dataCoding and
 * receipt fields.
 */
package com.zalrelia.pdu;

import com.zalrelia.TextUtil;
import com.zalrelia.TimeUtil;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.ByteWriter;

import java.io.PrintWriter;

public final class SMPPDeliverSM extends AddressablePdu {

    public SMPPDeliverSM() {
        super(5, 0);
    }

    public SMPPDeliverSM(Pdu header) {
        super(header);
    }

    /**
     * Each read moves on from the last, so this order must match the body layout exactly. The
     * length is an unsigned byte, so shortMessage holds 0 to 255 bytes.
     */
    public final void setDefaults() throws PacketException {
        serviceType = readString((byte) 0x00);
        // Each address consumes two bytes and a zero-ended string.
        sourceAddress.read(this);
        destinationAddress.read(this);
        esmClass = readByte();
        protocolId = readByte();
        priorityFlag = readUnsignedByte();
        scheduleDeliveryTime = readString((byte) 0x00);
        validityPeriod = readString((byte) 0x00);
        registeredDelivery = readByte();
        replaceIfPresent = readByte();
        dataCoding = readByte();
        defaultMessageId = readByte();
        messageLength = readUnsignedByte();
        shortMessage = readBytes(messageLength);
    }

    // Replaces the short message with a delivery receipt text when a receipt is requested.
    public final void buildBody() throws PacketException {
        // Bit 0x04 of esm_class marks a delivery receipt. Without it the original message is left
        // untouched.
        if ((esmClass & 0x04) == 0) {
            return;
        }

        ByteWriter bf = new ByteWriter();
        bf.appendText("id:");
        bf.appendText(receiptId);
        bf.appendText(" ");
        // Empty or null fields are written back with defaults, so after this call the fields
        // themselves hold "001", the current time, "UNKNOWN" or "000".
        if (submitted == null || submitted.length() <= 0) {
            submitted = "001";
        }
        bf.appendText("sub:");
        bf.appendText(submitted);
        bf.appendText(" ");
        if (delivered == null || delivered.length() <= 0) {
            delivered = "001";
        }
        bf.appendText("dlvrd:");
        bf.appendText(delivered);
        bf.appendText(" ");
        if (submitDate == null || submitDate.length() <= 0) {
            submitDate = TimeUtil.formatTime(System.currentTimeMillis());
        }
        bf.appendText("submit_date:");
        bf.appendText(submitDate);
        bf.appendText(" ");
        if (doneDate == null || doneDate.length() <= 0) {
            doneDate = TimeUtil.formatTime(System.currentTimeMillis());
        }
        bf.appendText("done_date:");
        bf.appendText(doneDate);
        bf.appendText(" ");
        if (stat == null || stat.length() <= 0) {
            stat = "UNKNOWN";
        }
        bf.appendText("stat:");
        bf.appendText(stat);
        bf.appendText(" ");
        if (error == null || error.length() <= 0) {
            error = "000";
        }
        bf.appendText("err:");
        bf.appendText(error);
        bf.appendText(" ");
        bf.appendText("txt:");
        // The length is taken from the array itself, not from the field.
        messageLength = (shortMessage == null) ? 0 : shortMessage.length;
        if (messageLength > 0) {
            // only the first 10 bytes of the original text go into the receipt
            bf.writeBytes(shortMessage, 0, (messageLength > 10) ? 10 : messageLength);
        }
        // Copying exactly bf.size() bytes makes the new message the written length.
        shortMessage = new byte[bf.size()];
        System.arraycopy(bf.getBuffer(), 0, shortMessage, 0, bf.size());

        // The receipt is plain text, so dataCoding is reset to 0 and messageLength matches the new
        // text.
        dataCoding = 0;
        messageLength = shortMessage.length;
    }

    // Extracts the delivery receipt fields from the short message text.
    public final void parseBody() throws PacketException {
        super.parseBody();

        if ((esmClass & 0x04) == 0) {
            return;
        }
        // A message of 13 bytes or fewer is left unparsed, and the receipt fields keep their
        // earlier values.
        if ((shortMessage == null) || (shortMessage.length <= 13)) {
            return;
        }

        // Uses the platform default charset, as does getBytes below.
        String log = new String(shortMessage);

        receiptId = TextUtil.extractValue(log, "id", ':', ' ');
        submitted = TextUtil.extractValue(log, "sub", ':', ' ');
        delivered = TextUtil.extractValue(log, "dlvrd", ':', ' ');
        submitDate = TextUtil.extractValue(log, "submit_date", ':', ' ');
        doneDate = TextUtil.extractValue(log, "done_date", ':', ' ');
        stat = TextUtil.extractValue(log, "stat", ':', ' ');
        // If the space-ended lookup gives nothing, it is tried again with ';' as the end mark.
        if ((stat == null) || (stat.length() <= 0)) {
            stat = TextUtil.extractValue(log, "stat", ':', ';');
        }
        // stat is cut to 7 characters and error to 3, so "DELIVERED" becomes "DELIVER" and "0001"
        // becomes "000".
        if ((stat != null) && (stat.length() > 7)) {
            stat = stat.substring(0, 7);
        }
        error = TextUtil.extractValue(log, "err", ':', ' ');
        if ((error == null) || (error.length() <= 0)) {
            error = TextUtil.extractValue(log, "err", ':', ';');
        }
        if ((error != null) && (error.length() > 3)) {
            error = error.substring(0, 3);
        }

        // receiptText is set only when "txt:" occurs after the first character and has text after
        // it.
        int index = log.indexOf("txt:");
        // receiptText takes everything after "txt:" to the end of the text.
        if (index > 0 && (index + 4) < log.length())
            receiptText = log.substring(index + 4).getBytes();
    }

    public final void dump(PrintWriter out) {
        super.dumpFields("SMPPDeliverSM", out);
    }
}
