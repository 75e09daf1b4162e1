/*
 * Query and delete helpers for the link table between favorites and tags. Each one builds an
 * equality filter on FAVORITES_ID, FAVORITES_TAG_ID or both, and delegates to BaseDao.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

/**
 * 收藏与标签关联数据类
 */
public class FavoritesTagRelationDao extends BaseDao {
    private static final String TABLE_NAME = "favorites_tag_relation";
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public List<Bean> findByFAVORITES_ID(String FAVORITES_ID) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_ID",FAVORITES_ID);
        return super.finds(sqlBean);
    }
    public List<Bean> findByFAVORITES_TAG_ID(String FAVORITES_TAG_ID) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID",FAVORITES_TAG_ID);
        return super.finds(sqlBean);
    }

    /**
     * Removes only the row that matches both ids, that is the single link between one tag and one
     * favorite.
     */
    public void deleteByFAVORITES_TAG_ID(String FAVORITES_TAG_ID,String FAVORITES_ID) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID", FAVORITES_TAG_ID);
        sqlBean.and("FAVORITES_ID", FAVORITES_ID);
        super.delete(sqlBean);
    }

    /**
     * Removes every link that points at the tag, whatever favorite it belongs to.
     */
    public void deleteTAG_ID(String FAVORITES_TAG_ID) {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("FAVORITES_TAG_ID", FAVORITES_TAG_ID);
        super.delete(sqlBean);
    }
}
