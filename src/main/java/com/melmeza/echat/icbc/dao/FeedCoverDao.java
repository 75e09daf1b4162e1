/*
 * Stores one cover record per user in colleague_cover, looked up by USER_CODE.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class FeedCoverDao extends BaseDao {

	@Override
	public String getTableName() {
		return "colleague_cover";
	}

	@Override
	public void save(Bean bean) {
		// Copies the bean's getId value into the ID column before saving.
		bean.set("ID", bean.getId());
		super.save(bean);
	}

	public Bean findByUserCode(String code) {
		SqlBean sb = new SqlBean();
		sb.and("USER_CODE", code);
		List<Bean> list = super.finds(sb);
		// Returns the first match, or an empty Bean when the user has none.
		return list.isEmpty() ? new Bean() : list.get(0);
	}

}
