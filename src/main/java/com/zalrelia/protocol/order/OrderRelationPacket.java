package com.zalrelia.protocol.order;

import com.zalrelia.Dumpable;
import com.zalrelia.config.order.relation.OrderRelationUpdate;

import java.io.PrintWriter;

/**
 * An order relation update as a packet of the order relation (FTP) interface: what
 * PacketConverter turns into a message.
 */
public final class OrderRelationPacket implements Dumpable {
	private OrderRelationUpdate update;

	public final void load(OrderRelationUpdate update) {
		this.update = update;
	}

	public final OrderRelationUpdate getUpdate() {
		return update;
	}

	public final void dump(PrintWriter writer) {
		writer.println("OrderRelationPacket : sub_streaming_no = " + update.subStreamingNo + ", user = " + update.userIdType
				+ ":" + update.userId + ", product = " + update.productId + ", update_type = " + update.updateType
				+ ", link_id = " + update.linkId);
	}
}
