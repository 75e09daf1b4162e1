/*
 * Reads and writes rows of the favorites table, matching on the ID and TYPE columns rather than
 * only the primary key.
 */
package com.melmeza.echat.icbc.dao;

import android.content.Context;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class FavoritesDao extends BaseDao {

	private static final String TABLE_NAME = "favorites";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public List<Bean> getListByType(String type) {
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("TYPE", type);
		return super.finds(sqlBean);
	}

	public int deleteById(String id) {
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("ID", id);
		return super.delete(sqlBean);
	}

	/**
	 * Saves only when a row with the same ID already exists, and first copies that row's stored
	 * CLIENT_ID into favBean so the saved row keeps it; with no match nothing is written.
	 */
	public void update(Bean favBean) {

		SqlBean sqlBean = new SqlBean();
		sqlBean.and("ID", favBean.getStr("ID"));
		if (super.finds(sqlBean).size() != 0) {
			String clientId = super.finds(sqlBean).get(0).getStr("CLIENT_ID");
			favBean.set("CLIENT_ID", clientId);
			super.save(favBean);
		}
	}

	/**
	 * The context argument is not stored or used; both constructors are equivalent.
	 */
	public FavoritesDao(Context context) {
	}

	public FavoritesDao() {
	}

	public String getCLIENT_ID(String ID) {
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("ID", ID);
		// Returns an empty string when no row has this ID, otherwise the CLIENT_ID of the first
		// match.
		return super.finds(sqlBean).size() > 0 ? super.finds(sqlBean).get(0).getStr("CLIENT_ID") : "";
	}
}
