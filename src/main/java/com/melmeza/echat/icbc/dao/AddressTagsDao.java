/*
 * Data access for the address_tags table: it deletes tags by TAG_ID and lists rows in ascending
 * LAST_MODIFIED order.
 */
package com.melmeza.echat.icbc.dao;

import android.content.Context;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class AddressTagsDao extends BaseDao {
    private static final String TABLE_NAME = "address_tags";

    public AddressTagsDao (Context context) {
    }

    public AddressTagsDao() {

    }
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Only TAG_ID is used as the delete condition, and the bean's other fields are ignored.
     */
    public void deleteByBean(Bean TagBean) {
        SqlBean deleteBean = new SqlBean();
        deleteBean.and("TAG_ID", TagBean.getStr("TAG_ID"));
        delete(deleteBean);
    }

    /**
     * Sends one delete per bean, so an empty list deletes nothing.
     */
    public void deleteListByBean(List<Bean> TagBeans) {
        for (Bean TagBean : TagBeans) {
            deleteByBean(TagBean);
        }
    }

    @Override
    public List<Bean> finds(SqlBean queryBean) {
        // A null query gets a fresh SqlBean, so the ascending sort can still be applied before
        // delegating to BaseDao.
        if (queryBean == null) {
            queryBean = new SqlBean();
        }
        queryBean.asc("LAST_MODIFIED");
        return super.finds(queryBean);
    }
}
