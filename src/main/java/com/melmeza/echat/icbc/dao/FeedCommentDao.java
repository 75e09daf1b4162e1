/*
 * Stores feed comments in colleague_comment. Before saving, several field keys are renamed with a
 * leading underscore, and comments can be looked up or deleted by FEED_ID.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class FeedCommentDao extends BaseDao {

    @Override
    public String getTableName() {
        return "colleague_comment";
    }

    public List<Bean> findsByFeedId(String feedId) {
        SqlBean sb = new SqlBean();
        sb.and("FEED_ID", feedId);
        return super.finds(sb);
    }

    public void deleteByFeedId(String id) {
        SqlBean sb = new SqlBean();
        sb.and("FEED_ID", id);
        super.delete(sb);

    }

    @Override
    public void save(Bean bean) {
        bean = formatBean(bean);
        super.save(bean);
    }

    /**
     * Mutates the bean in place: for example TEXT becomes _TEXT and the plain key is dropped. A
     * missing key still produces the underscored key holding whatever get returns for it.
     */
    private static Bean formatBean(Bean bean) {
        String[] array = new String[] {"TEXT", "TO", "TO_NAME", "FROM", "FROM_NAME"};
        for (String key : array) {
            bean.set("_" + key, bean.get(key));
            bean.remove(key);
        }
        return bean;
    }

    /**
     * Applies the same renaming to each element in place and returns the same list object.
     */
    public static List<Bean> formatList(List<Bean> list) {
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Bean bean = list.get(i);
                bean = formatBean(bean);
                list.set(i, bean);
            }
        }
        return list;
    }

}
