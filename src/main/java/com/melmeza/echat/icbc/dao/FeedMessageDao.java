/*
 * Binds the colleague_message table to the generic BaseDao operations.
 */
package com.melmeza.echat.icbc.dao;

public class FeedMessageDao extends BaseDao {

	@Override
	public String getTableName() {
		return "colleague_message";
	}

}
