/*
 * Keeps friend records in user_friends and upper-cases USER_SHORT_NAME before each save.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.base.Bean;

public class UserDao extends BaseDao {

    private static final String S_MTIME = "S_MTIME";

    @Override
    public String getTableName() {
        return "user_friends";
    }

    @Override
    public void save(Bean bean) {
        if (bean.isNotEmpty("USER_SHORT_NAME")) {
            bean.set("USER_SHORT_NAME", bean.getStr("USER_SHORT_NAME").toUpperCase());
        }
        super.save(bean);
    }

    @Override
    protected boolean beforeSave(Bean saveBean, Bean oldBean) {
        // Returns false only when both S_MTIME values exist and the new one is not later by string
        // order. For example, 20 against 19 gives true, and 19 against 20 gives false.
        return !saveBean.isNotEmpty(S_MTIME) || !oldBean.isNotEmpty(S_MTIME) ||
                saveBean.getStr(S_MTIME).compareTo(oldBean.getStr(S_MTIME)) > 0;
    }


}
