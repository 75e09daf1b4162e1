/*
 * Keeps mail headers in one table and moves each body and attachment list into the content and
 * file stores. save normalizes a bean, writes the mail row, then writes CONTENT to MailContentDao
 * and FILE_LIST to FileMgr. find reverses this by attaching content and files, and delete removes
 * all three. Every query through finds hides rows with S_FLAG 2 and sorts by descending
 * RECEIVE_TIME, and the count and time helpers also go through finds.
 */
package com.melmeza.echat.icbc.mail.dao;

import android.net.Uri;

import com.melmeza.echat.icbc.dao.BaseDao;
import com.melmeza.echat.icbc.dao.FileDao;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.file.FileMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.List;

public class MailDao extends BaseDao {
    /**
     * Placeholder in stored bodies that is replaced by the current HTTP server address when
     * content is written and again when it is read.
     */
    public static final String MAIL_CONTENT_IMG_HOST = "@CURRENT_HOST@/";
    public static final String TABLE_NAME = "cc_open_mail";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static MailDao newInstance() {
        return new MailDao();
    }

    /**
     * Each bean goes through save one at a time so the folder, decoding, content and file steps
     * apply to every item.
     */
    @Override
    public void batchSave(List<Bean> list) {
        for (Bean bean : list) {
            save(bean);
        }
    }

    @Override
    public void save(Bean bean) {
        // A sent mail with SEND_FLAG 2 is filed under OUTBOX before it is saved.
        if (bean.equals("SEND_FLAG", 2)
                && bean.equals("FOLDER", "SENT")) {
            bean.set("FOLDER", "OUTBOX");
        }

        // Address fields are URL-decoded in place, so "%20" in MAIL_TO becomes a space before
        // storage.
        String[] dStrs = {"MAIL_FROM", "MAIL_TO",
                "CC", "BCC"};
        for (String dStr : dStrs) {
            if (bean.isNotEmpty(dStr)) {
                String dString = bean.getStr(dStr);
                bean.set(dStr, Uri.decode(dString));
            }
        }
        if (bean.isNotEmpty("ERROR_DESC")) {
            EMLog.d(TABLE_NAME, bean.toString());
        }

        // The mail row is saved first; the body and attachment stores are then written, keyed by
        // its MAIL_ID.
        super.save(bean);

        if (bean.isNotEmpty("CONTENT")) {
            String content = bean.getStr("CONTENT");
            // pre tags become div tags and the host placeholder becomes the server address;
            // replaceAll treats both patterns as regular expressions, and these match literally.
            content = content.replaceAll("<pre>", "<div>").replaceAll("</pre>",
                    "</div>");
            content = content.replaceAll(MAIL_CONTENT_IMG_HOST,
                    ServiceContext.getHttpServer());

            Bean mailBean = new Bean();
            // The content row sets CID to MAIL_ID and also copies MAIL_ID, CONTENT_MIME_TYPE and
            // S_ATIME from the mail.
            mailBean.set("CID", bean.getStr("MAIL_ID")).set("CONTENT", content);
            mailBean.copyFrom(bean, new String[]{"MAIL_ID", "CONTENT_MIME_TYPE", "S_ATIME"});
            MailContentDao.newInstance().save(mailBean);
        }

        if (bean.isNotEmpty("FILE_LIST")) {
            // Files already stored for this mail are removed before the new list is saved, so
            // files from an earlier save are not kept alongside it.
            FileMgr.deleteFilesFromMail(bean.getStr("MAIL_ID"));
            String cID = bean.getStr("MAIL_ID");
            int index = 0;
            List<Bean> list = bean.getList("FILE_LIST");
            for (; index < list.size(); index++) {
                Bean b = list.get(index);
                // A file not yet linked to this mail gets a fresh FILE_ID and is linked to it.
                // FILE_SORT is one-based, so three files get 1, 2 and 3 in list order.
                if (!b.getStr("CLIENT_DATA_ID").equals(cID)) {
                    b.set("FILE_ID", Lang.getUUID()).set("CLIENT_DATA_ID", cID);
                }
                b.set("FILE_SORT", index + 1);
            }
            FileMgr.batchSave(list);
        }
    }

    /**
     * Deletes the body rows by MAIL_ID and the file rows by CLIENT_DATA_ID before deleting the
     * mail row itself.
     */
    @Override
    public int delete(String id) {
        SqlBean bean = new SqlBean().and("MAIL_ID", id);
        MailContentDao.newInstance().delete(bean);
        bean = new SqlBean().and("CLIENT_DATA_ID", id);
        FileDao.newInstance().delete(bean);
        return super.delete(id);
    }

    @Override
    public Bean find(String id) {
        Bean b = super.find(id);
        if (b != null) {
            findContentAndFiles(id, b);
        }
        return b;
    }

    /**
     * A content row with empty CONTENT yields a single space. Without a content row, CONTENT is
     * left as read from the mail table. FILE_LIST is always replaced with the files stored for the
     * mail.
     */
    private void findContentAndFiles(String id, Bean b) {
        Bean bean = MailContentDao.newInstance().find(id);
        if (bean != null) {
            if (bean.isEmpty("CONTENT")) {
                b.set("CONTENT", " ");
            } else {
                String content = bean.getStr("CONTENT");
                content = content.replaceAll("<pre>", "<div>").replaceAll(
                        "</pre>", "</div>");
                content = content.replaceAll(MAIL_CONTENT_IMG_HOST,
                        ServiceContext.getHttpServer());
                b.set("CONTENT", content);
            }
        }
        b.set("FILE_LIST", FileMgr.getListForMail(id));
    }

    /**
     * Adds "S_FLAG not equal to 2" and descending RECEIVE_TIME to the caller's SqlBean, changing
     * it in place.
     */
    @Override
    public List<Bean> finds(SqlBean bean) {
        bean.andNot("S_FLAG", 2).desc("RECEIVE_TIME");
        return super.finds(bean);
    }

    /**
     * Selects count(*) as _COUNT_ and returns it, or 0 when no row comes back.
     */
    public int count(SqlBean bean) {
        bean.selects("count(*) as _COUNT_").andNot("S_FLAG", 2);
        List<Bean> list = finds(bean);
        return !list.isEmpty() ? list.get(0).getInt("_COUNT_") : 0;
    }

    /**
     * Returns the largest S_MTIME in the folder, or an empty string when no row comes back; like
     * every query here, it skips rows with S_FLAG 2.
     */
    public String getMaxS_MTime(String folder) {
        SqlBean bean = new SqlBean().selects("max(S_MTIME) as S_MTIME").and(
                "FOLDER", folder);
        List<Bean> list = finds(bean);
        return list.isEmpty() ? "" : list.get(0).getStr("S_MTIME");
    }

    /**
     * Same shape as getMaxS_MTime, here for the latest S_ATIME; getMinCreateTime returns the
     * earliest one.
     */
    public String getMaxCreateTime(String folder) {
        SqlBean bean = new SqlBean().selects("max(S_ATIME) as S_ATIME").and(
                "FOLDER", folder);
        List<Bean> list = finds(bean);
        return list.isEmpty() ? "" : list.get(0).getStr("S_ATIME");
    }

    public String getMinCreateTime(String folder) {
        SqlBean bean = new SqlBean().selects("min(S_ATIME) as S_ATIME").and(
                "FOLDER", folder);
        List<Bean> list = finds(bean);
        return list.isEmpty() ? "" : list.get(0).getStr("S_ATIME");
    }

    /**
     * Handles each record that has a MAIL_ID, in order. S_FLAG 2 deletes the local mail with its
     * body and files; otherwise the record updates the mail only if it already exists locally. An
     * exception stops the loop, keeps the changes already made, and reports onError; onSuccess
     * follows only a full pass.
     */
    public void batchSaveModifyData(List<Bean> mailList, CmdCallback callback) {
        try {
            for (Bean b : mailList) {
                String mailId = b.getStr("MAIL_ID");
                if (StringUtils.isNotEmpty(mailId)) {
                    if (b.equals("S_FLAG", 2)) {
                        delete(mailId);
                    } else {
                        // super.find reads the mail row alone, without loading content or files.
                        Bean bean = super.find(mailId);
                        // 本地存在才保存
                        if (bean != null) {
                            // 用CONTENT作为SUMMARY
                            b.set("SUMMARY", b.getStr("CONTENT"));
                            // 排除内容
                            b.remove("CONTENT");
                            // CONTENT has been moved into SUMMARY and removed, so save writes no
                            // content row and the stored body stays as it was.
                            save(b);
                        }
                    }
                }
            }
            if (callback != null) {
                EMLog.d(TABLE_NAME, "batchSaveModifyData success");
                callback.onSuccess(new OutBean());
            }
        } catch (Exception e) {
            EMLog.d(TABLE_NAME, "batchSaveModifyData error");
            if (callback != null) callback.onError(new OutBean());
        }
    }
}
