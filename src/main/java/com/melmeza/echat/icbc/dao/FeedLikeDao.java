/*
 * Stores feed likes in colleague_like, with one row identity per feed and user pair.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

/**
 * 点赞
 */
public class FeedLikeDao extends BaseDao {

    @Override
    public String getTableName() {
        return "colleague_like";
    }

    @Override
    public void save(Bean bean) {
        // Builds the row ID from the feed and user, so FEED_ID "f1" and USER_CODE "u9" give
        // "f1_u9" and a repeat like by the same user gets the same ID.
        bean.set("ID", bean.getStr("FEED_ID") + "_" + bean.getStr("USER_CODE"));
        super.save(bean);
    }

    public void deleteByFeedId(String id) {
        SqlBean sb = new SqlBean();
        sb.and("FEED_ID", id);
        super.delete(sb);
    }

    /**
     * Matches on both columns, so only this user's like on this feed is removed.
     */
    public void deleteByBean(Bean like) {
        SqlBean sb = new SqlBean();
        sb.and("FEED_ID", like.getStr("FEED_ID"));
        sb.and("USER_CODE", like.getStr("USER_CODE"));
        super.delete(sb);
    }

    public List<Bean> findsByFeedId(String id) {
        SqlBean sb = new SqlBean();
        sb.and("FEED_ID", id);
        return super.finds(sb);
    }

}
