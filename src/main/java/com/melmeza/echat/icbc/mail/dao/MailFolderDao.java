/*
 * Saves mail folders, first setting each folder's FID to its FOLDER_NAME.
 */
package com.melmeza.echat.icbc.mail.dao;

import com.melmeza.echat.icbc.dao.BaseDao;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.List;

public class MailFolderDao extends BaseDao {
    public static final String FID = "FID";
    public static final String FOLDER_NAME = "FOLDER_NAME";
    private static final String TABLE_NAME = "cc_open_mail_folder";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static MailFolderDao newInstance() {
        return new MailFolderDao();
    }

    /**
     * A non-empty FOLDER_NAME overwrites FID, so two folders with the same name share one FID;
     * with an empty name the existing FID is kept.
     */
    @Override
    public void save(Bean bean) {
        if (bean.isNotEmpty(FOLDER_NAME)) {
            bean.set(FID, bean.getStr(FOLDER_NAME));
        }
        super.save(bean);
    }

    /**
     * Saves bean by bean so the FID rule applies to every item.
     */
    @Override
    public void batchSave(List<Bean> list) {
        for (Bean bean : list)
            save(bean);
    }
}
