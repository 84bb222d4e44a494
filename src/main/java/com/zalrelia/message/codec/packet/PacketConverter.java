package com.zalrelia.message.codec.packet;

import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.protocol.order.OrderRelationPacket;
import com.zalrelia.config.order.relation.OrderRelationUpdate;

/**
 * Turns an order relation packet into a provision message, in the form the order relation pages
 * give one: the user in the link info and as destination, the product as service id, the update
 * type as PROVISION operation type, text "OrderRelationUpdateNotify".
 */
public final class PacketConverter {

	/**
	 * @return false when the packet holds no update or no user
	 */
	public static boolean convert(Envelope envelope, OrderRelationPacket packet) {
		OrderRelationUpdate update = packet.getUpdate();
		if (update == null || update.userId == null || update.userId.length() <= 0)
			return false;
		envelope.setId(update.subStreamingNo);
		envelope.addDestination(update.userId);
		LinkInfo linkInfo = envelope.getLinkInfo();
		linkInfo.setUserIdType(update.userIdType);
		linkInfo.setUserId(update.userId);
		linkInfo.setLinkId(update.linkId);
		envelope.getServiceInfo().setServiceId(update.productId);
		MessageBuilder builder = new MessageBuilder();
		envelope.setBody(builder);
		MessageSender sender = builder.getSender(true);
		sender.put("PROVISION", true);
		sender.setOperationType(update.updateType);
		builder.setCharset("us-ascii");
		builder.setContent("OrderRelationUpdateNotify".getBytes());
		return true;
	}
}
