/*
 * Stores chat groups in org_groups and keeps the newer copy on conflicting saves. Before writing,
 * save adds the full pinyin of GROUP_NAME as EN_NAME. beforeSave compares modification times and
 * rejects older data; for accepted data it announces a changed group name through EMGroupManager.
 */
package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.Trans2PinYin;

public class GroupDao extends BaseDao {

    private static final String S_MTIME = "S_MTIME";

    @Override
    public String getTableName() {
        return "org_groups";
    }

    @Override
    public void save(Bean bean) {
        /**
         * 拼音-群组名称
         */
        if (bean.isNotEmpty("GROUP_NAME")) {
            bean.set("EN_NAME", Trans2PinYin.toQuanpin(bean.getStr("GROUP_NAME")));
        }
        super.save(bean);
    }

    @Override
    protected boolean beforeSave(Bean saveBean, Bean oldBean) {
        // 保存则检查修改时间
        boolean toSave = true; // 执行保存
        // S_MTIME values are compared as strings: with saved "0012" and stored "0015" the result
        // is negative, so the save is skipped, and equal times are skipped too. The check applies
        // only when both beans carry a time.
        if (saveBean.isNotEmpty(S_MTIME) && oldBean.isNotEmpty(S_MTIME) && saveBean.getStr(S_MTIME).compareTo(oldBean.getStr(S_MTIME)) <= 0) {
            // 更老的数据不保存
            toSave = false;
        } else {
            // 保存前，检查群组名称修改
            checkGroupNameChange(saveBean, oldBean);
        }
        return toSave;
    }

    /**
     * 发送群组名称变更消息
     * 
     * @param saveBean
     * @param oldBean
     */
    private void checkGroupNameChange(Bean saveBean, Bean oldBean) {
        // Fires only when the new name is non-empty and differs from the stored one, and it uses
        // the stored GROUP_CODE.
        if (!saveBean.isEmpty("GROUP_NAME") && !saveBean.equals("GROUP_NAME", oldBean.getStr("GROUP_NAME"))) {
            // 需要发通知
            EMGroupManager.emitChatNameChange(oldBean.getStr("GROUP_CODE"), saveBean.getStr("GROUP_NAME"));
        }
    }

}
