/*
 * Abstract base for mail managers. Concrete methods read and write the local mail table through a
 * fresh MailDao for each call. Remote sync, sending, deleting, reverting and open-marking are left
 * abstract for subclasses. Local queries are SqlBean filters on FOLDER, OPEN_FLAG and
 * RECEIVE_TIME, with pages capped at 30 rows.
 */
package com.melmeza.echat.icbc.mail.service;

import android.content.Context;
import android.text.TextUtils;

import com.melmeza.echat.icbc.mail.dao.MailDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.utils.EMLog;

import java.util.Collection;
import java.util.List;

/**
 * 邮件业务
 */

abstract public class IMail {
    public Bean getMail(String mailId) {
        return MailDao.newInstance().find(mailId);
    }

    public void saveMail(Bean bean) {
        MailDao.newInstance().save(bean);
    }

    public void batchSaveMail(List<Bean> list) {
        MailDao.newInstance().batchSave(list);
    }

    public abstract void syncMail(String folderName, final ShortConnHandler shortConnHandler);

    public abstract void syncOldMail(final String folderName, final ShortConnHandler shortConnHandler);

    public abstract void fetchMail(String folderName, final ShortConnHandler shortConnHandler);

    public abstract void getMailFromRemote(final String mailId, final ShortConnHandler shortConnHandler);

    public abstract void sendMail(final Bean mailId, Context context, String folderName, int action, final CmdCallback callback);

    public abstract void sendMail(Bean paramsMap, final ShortConnHandler shortConnHandler);

    public abstract void destroy(CmdCallback callback, String... ids);

    public abstract void destroy(CmdCallback callback, Collection<String> ids);

    public abstract void delete(CmdCallback callback, String... ids);

    public abstract void delete(CmdCallback callback, Collection<String> ids);

    public abstract void revert(CmdCallback callback, String mailId, String reason);

    /**
     * Counts mails in the folder whose OPEN_FLAG is the integer 2; MailUtils.sendUnreadBroadcast
     * uses this count for INBOX to set the badge.
     */
    public int getUnReadNumByFolder(String folderName) {
        SqlBean sqlBean = new SqlBean().and("FOLDER", folderName).and("OPEN_FLAG", Integer.valueOf(2));
        return MailDao.newInstance().count(sqlBean);
    }

    /**
     * Does nothing when the mail id is not stored locally. Otherwise it saves a bean holding only
     * MAIL_ID, OPERATION_FLAG and at most one extra flag: "1" also sets R_FLAG to "1", "2" sets
     * F_FLAG to "1", and any other value writes OPERATION_FLAG alone.
     */
    public void setOPERATION_FLAG(String mailId, String operationFlag) {
        Bean oldBean = MailDao.newInstance().find(mailId);
        if (oldBean != null) {
            Bean newBean = new Bean().set("MAIL_ID", mailId).set("OPERATION_FLAG", operationFlag);
            if ("1".equals(operationFlag)) {
                newBean.set("R_FLAG", "1");
            } else if ("2".equals(operationFlag)) {
                newBean.set("F_FLAG", "1");
            }
            saveMail(newBean);
        }
    }

    public abstract void markOpen(String mailId, boolean open);

    public abstract void markOpen(Collection<String> mailIds, boolean open);

    public abstract void markOpenAll(String folderName);

    public abstract void markOpenAll(List<Bean> list);

    public List<Bean> getMailList(SqlBean sqlBean) {
        return MailDao.newInstance().finds(sqlBean);
    }

    /**
     * With an empty offset this returns up to 30 rows of the folder. With an offset it returns
     * every row whose RECEIVE_TIME is at or after it, with no row cap.
     */
    public List<Bean> getMailList(String offset, String folderName) {
        EMLog.d("AbstractMailActivity-getMailList", offset + "," + folderName);
        List<Bean> list;
        if (TextUtils.isEmpty(offset)) {
            SqlBean sqlBean = new SqlBean().limit(30).and("FOLDER", folderName);
            list = MailDao.newInstance().finds(sqlBean);
        } else {
            SqlBean sqlBean = new SqlBean().and("FOLDER", folderName).andGTE("RECEIVE_TIME", offset);
            list = MailDao.newInstance().finds(sqlBean);
        }
        return list;
    }

    /**
     * Gives the same first page as getMailList. A non-empty offset instead selects up to 30 rows
     * with RECEIVE_TIME strictly before it, so passing the last shown time never repeats that row.
     */
    public List<Bean> getPageList(String offset, String folderName) {
        EMLog.d("AbstractMailActivity-getPageList", offset + "," + folderName);
        List<Bean> list;
        if (TextUtils.isEmpty(offset)) {
            SqlBean sqlBean = new SqlBean().limit(30).and("FOLDER", folderName);
            list = MailDao.newInstance().finds(sqlBean);
        } else {
            SqlBean sqlBean = new SqlBean().limit(30).and("FOLDER", folderName).andLT("RECEIVE_TIME", offset);
            list = MailDao.newInstance().finds(sqlBean);
        }
        return list;
    }

    /**
     * Loads every row of the folder just to test the list size; returns true only when the folder
     * holds no local mail.
     */
    public boolean isEmptyMail(String folderName) {
        SqlBean sqlBean = new SqlBean().and("FOLDER", folderName);
        List<Bean> list = getMailList(sqlBean);
        if (list.size() == 0) {
            return true;
        }
        return false;
    }
}
