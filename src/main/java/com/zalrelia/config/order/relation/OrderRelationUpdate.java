package com.zalrelia.config.order.relation;

import com.zalrelia.config.Config;

/**
 * One order relation update of a request file (an orderRelationUpdateInfo element): which user
 * (userIdType, userId) subscribes to or leaves which product (productId), how (updateType) and
 * through which link (linkId); subStreamingNo numbers the update within its file.
 */
public final class OrderRelationUpdate {
	public String userIdType;
	public String userId;
	public String productId;
	public int updateType;
	public String linkId;
	public String subStreamingNo;

	/**
	 * reads the fields from the element's children; a missing child leaves null (0 for the update
	 * type).
	 */
	public final void parse(Config info) {
		userIdType = info.getString("\\userIdType", null);
		userId = info.getString("\\userId", null);
		productId = info.getString("\\productId", null);
		updateType = info.getInt("\\updateType", 0);
		linkId = info.getString("\\linkId", null);
	}
}
