/*
 * Stores app definitions in CC_OPEN_APP_DEF. A save is accepted only when it is newer than the
 * stored row or either row lacks S_MTIME, and a name change is reported through AppDefMgr before
 * the save goes ahead.
 */
package com.melmeza.echat.icbc.dao;

import android.content.Context;

import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.base.Bean;

public class AppDefDao extends BaseDao {
    private static final String TABLE_NAME = "CC_OPEN_APP_DEF";

    public AppDefDao(Context context) {
    }

    public AppDefDao() {

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    /**
     * S_MTIME values are compared as strings, so "2" sorts after "10"; they match time order only
     * in a fixed-width format. Equal values reject the save.
     */
    @Override
    protected boolean beforeSave(Bean saveBean, Bean oldBean) {
        // 只保存比已有记录更新的数据
        if (!saveBean.isNotEmpty("S_MTIME") || !oldBean.isNotEmpty("S_MTIME")
                || saveBean.getStr("S_MTIME").compareTo(oldBean.getStr("S_MTIME")) > 0) {
            checkAppNameChange(saveBean, oldBean);
            return true;
        }

        return false;
    }

    private void checkAppNameChange(Bean app, Bean oldApp) {
        // Returning early when the new row has no NAME means a partial update never reports a
        // rename to an empty name.
        if (app.isEmpty("NAME")) {
            return;
        }

        if (!app.equals("NAME", oldApp.getStr("NAME"))) {
            AppDefMgr.emitChatNameChange(oldApp.getStr("NAME"), app.getStr("NAME"));
        }
    }

}
