/*
 * Names the keys a mail Bean carries, so DAOs and adapters read and write mail fields through
 * shared constants rather than repeated strings; it adds no behaviour to Bean.
 */
package com.melmeza.echat.icbc.mail.dao;

import com.melmeza.echat.icbc.services.base.Bean;

public class EMMail extends Bean {
    public static final String MAIL_ID = "MAIL_ID";
    public static final String SUBJECT = "SUBJECT";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_CODE = "USER_CODE";
    public static final String RECEIVE = "RECEIVE";
    public static final String RECEIVE_NAME = "RECEIVE_NAME";
    public static final String RECEIVE_CODE = "RECEIVE_CODE";
    public static final String IMPORTANCE = "IMPORTANCE";
    public static final String OPEN_FLAG = "OPEN_FLAG";
    public static final String FILE_FLAG = "FILE_FLAG";
    public static final String SUMMARY = "SUMMARY";
    public static final String CONTENT = "CONTENT";
    public static final String FOLDER = "FOLDER";
    public static final String RECEIVE_TIME = "RECEIVE_TIME";
    public static final String RECEIVE_TIME_DESC = "RECEIVE_TIME_DESC";
    public static final String SEND_TIME = "SEND_TIME";
    /**
     * SEND_FLAG 2 together with FOLDER "SENT" makes MailDao.save file the mail under OUTBOX;
     * SearchMailAdapter shows its send marker for value 3.
     */
    public static final String SEND_FLAG = "SEND_FLAG";
    /**
     * MailDao leaves rows whose S_FLAG is 2 out of every finds query, and deletes the local mail
     * when a modify record carries that value.
     */
    public static final String S_FLAG = "S_FLAG";
    public static final String MAIL_TO = "MAIL_TO";
    public static final String MAIL_FROM = "MAIL_FROM";
    public static final String CC = "CC";
    public static final String BCC = "BCC";
    public static final String ERROR_DESC = "ERROR_DESC";
    public static final String CLIENT_ID = "CLIENT_ID";
    public static final String SSIC_ID = "SSIC_ID";
    public static final String CONTENT_MIME_TYPE = "CONTENT_MIME_TYPE";

    /**
     * Fetch codes compared as strings; they are values, not field keys.
     */
    public static final String FETCH_MAIL = "1";
    public static final String FETCH_INCREMENT = "2";
    public static final String FETCH_MAIL_INCREMENT = "3";

    /**
     * MailDao.save reads FILE_LIST as a list of file beans.
     */
    public static final String MAIL_LIST = "MAIL_LIST";
    public static final String MODIFY_LIST = "MODIFY_LIST";
    public static final String FOLDER_LIST = "FOLDER_LIST";
    public static final String FILE_LIST = "FILE_LIST";

    /**
     * MailDao reads the largest S_MTIME and the smallest and largest S_ATIME per folder, and
     * copies S_ATIME into the content row.
     */
    public static final String S_MTIME = "S_MTIME";
    public static final String S_ATIME = "S_ATIME";

    //转发函标示
    public static final String REPLY_SIGN = "REPLY_SIGN";
    public static final String REPLY_MAIL_ID = "REPLY_MAIL_ID";

    //操作标示
    public static final String R_FLAG = "R_FLAG";
    /**
     * When R_FLAG and F_FLAG are both "1", SearchMailAdapter shows the combined reply-forward
     * icon; otherwise OPERATION_FLAG "1" or "2" picks reply or forward.
     */
    public static final String F_FLAG = "F_FLAG";

    public static final String OPERATION_FLAG = "OPERATION_FLAG";
}
