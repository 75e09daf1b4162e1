/*
 * Stores mail bodies in their own table, keyed by MAIL_ID, apart from the mail rows.
 */
package com.melmeza.echat.icbc.mail.dao;

import com.melmeza.echat.icbc.dao.BaseDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.List;

public class MailContentDao extends BaseDao {
    private static final String TABLE_NAME = "cc_open_mail_content";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static MailContentDao newInstance() {
        return new MailContentDao();
    }

    /**
     * Returns the first row whose MAIL_ID matches, or null when none does.
     */
    @Override
    public Bean find(String id) {
        SqlBean bean = new SqlBean().and("MAIL_ID", id);
        List<Bean> list = finds(bean);
        return !list.isEmpty() ? list.get(0) : null;
    }
}
