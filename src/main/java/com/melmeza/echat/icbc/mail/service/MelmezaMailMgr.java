/*
 * Keeps local mail and folder data in step with a remote mail service, and keeps per-folder
 * timestamp cursors in KeyValueMgr. syncMail and fetchMail send the newest-received,
 * newest-modified and folder cursors through doSync, which saves the returned mails, changes and
 * folders and then moves the cursors forward. syncOldMail pages backward from the oldest-received
 * cursor. Sending uploads any attachments first, then posts the mail; the mail is filed locally in
 * SENT on success or OUTBOX on failure. Read marks, deletes and restores change both local rows
 * and the server, and one shared instance holds the in-flight mail id and the sound player.
 */
package com.melmeza.echat.icbc.mail.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.mail.dao.MailDao;
import com.melmeza.echat.icbc.mail.dao.MailFolderDao;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only one instance exists, reached through getInstance, so loadingMailId and mediaPlayer are
 * shared by all of its callers.
 */
public class MelmezaMailMgr extends IMail {

    private static final String TAG = "MelmezaMailMgr";

    private static final String SERV_ID = "CC_OPEN_MAIL";

    /**
     * These names serve both as request and response field names and as prefixes for the
     * per-folder KeyValueMgr keys built by getTimeKey.
     */
    public static final String MAIL_TIMESTAMP_NEW = "mail_timestamp";
    public static final String MAIL_TIMESTAMP_OLD = "timestamp";
    public static final String MAIL_TIMESTAMP_MODIFY = "modify_timestamp";
    /**
     * Stored under this key alone, with no folder suffix, so one folder cursor is shared by all
     * folder names.
     */
    public static final String FOLDER_TIMESTAMP = "folder_timestamp";
    public static final String FOLDER_NAME = "FOLDER_NAME";
    private static final String FETCH = "fetch";

    private static MelmezaMailMgr instance;
    /**
     * Paging field sent with sync requests; 30 rows per request unless a caller sets another
     * value.
     */
    private static final String ROW_NUM = "_ROWNUM_";
    private static final int ROW_NUM_DEFAULT = 30;
    /**
     * Player for the send sound; set back to null when playback completes or setup fails.
     */
    MediaPlayer mediaPlayer;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static MelmezaMailMgr getInstance(){
        if(instance == null){
            instance = new MelmezaMailMgr();
        }
        return instance;
    }

    private MelmezaMailMgr(){

    }
    /**
     * Returns an empty string until a cursor has been stored for this folder, and that empty value
     * is what the next request sends.
     */
    public String getMaxModifyTimeLocal(String folderName){
        return KeyValueMgr.getValue(getTimeKey(folderName,MAIL_TIMESTAMP_MODIFY),"");
    }

    /**
     * Empty or null values are ignored, so a response without the field leaves the previous cursor
     * in place instead of clearing it.
     */
    public void setMaxModifyTimeLocal(String folderName,String timestamp){
        if(!TextUtils.isEmpty(timestamp)){
            KeyValueMgr.saveValue(getTimeKey(folderName,MAIL_TIMESTAMP_MODIFY), timestamp);
        }
    }

    public String getMaxReceiveTimeLocal(String folderName){
        return KeyValueMgr.getValue(getTimeKey(folderName,MAIL_TIMESTAMP_NEW),"");
    }

    public void setMaxReceiveTimeLocal(String folderName,String timestamp){

        if(!TextUtils.isEmpty(timestamp)){
            KeyValueMgr.saveValue(getTimeKey(folderName,MAIL_TIMESTAMP_NEW), timestamp);
        }
    }

    public String getMinReceiveTimeLocal(String folderName){
        return KeyValueMgr.getValue(getTimeKey(folderName,MAIL_TIMESTAMP_OLD),"");
    }

    public void setMinReceiveTimeLocal(String folderName,String timestamp){

        if(!TextUtils.isEmpty(timestamp)){
            KeyValueMgr.saveValue(getTimeKey(folderName,MAIL_TIMESTAMP_OLD), timestamp);
        }
    }

    /**
     * Builds the key as prefix, underscore, folder name; for example getTimeKey("INBOX",
     * "modify_timestamp") gives "modify_timestamp_INBOX". The folder string is used exactly as
     * given.
     */
    private String getTimeKey(String folderName,String key){
        return String.format("%s_%s", key,folderName);
    }

    public String getFolderTimestamp(){
        return KeyValueMgr.getValue(FOLDER_TIMESTAMP,"");
    }

    /**
     * Saves the value as given, without the empty check that the per-folder setters apply.
     */
    public void setFolderTimestamp(String timestamp){
        KeyValueMgr.saveValue(FOLDER_TIMESTAMP,timestamp);
    }

    /**
     * Id of the mail whose byId request is in flight, or "" when none is. It blocks a second
     * request only for the same id.
     */
    String loadingMailId = "";

    @Override
    public void syncMail(String folderNames,ShortConnHandler handler) {
        Bean bean = new Bean().set(ROW_NUM, ROW_NUM_DEFAULT)
                .set(MAIL_TIMESTAMP_NEW, getMaxReceiveTimeLocal(folderNames))
                .set(MAIL_TIMESTAMP_MODIFY, getMaxModifyTimeLocal(folderNames))
                .set(FOLDER_TIMESTAMP, getFolderTimestamp())
                .set(FOLDER_NAME, folderNames)
                .set(FETCH, "3");
        doSync("syncMail",bean,handler,false);
    }

    /**
     * The shared success path saves MAIL_LIST, MODIFY_LIST and FOLDER_LIST, sends broadcasts,
     * moves the cursors forward and then calls the caller's handler. On error no cursor changes,
     * so the next call sends the same cursors again.
     */
    private void doSync(String event,Bean bean, final ShortConnHandler handler, final boolean dataRefresh){
        EMLog.d(TAG,"------doSync start-----");

        // Read here because the callback runs later and needs the folder name to key the cursors
        // it updates.
        final String finalFolderName = bean.getStr(MelmezaMailMgr.FOLDER_NAME);

        ShortConnection.doAct(SERV_ID, event, bean, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                EMLog.d(TAG,"------doSync onSuccess-----");

                List<Bean> mailList = outBean.getList("MAIL_LIST");
                for(Bean mail : mailList){
                    // A mail with content but no MIME type has that content moved into SUMMARY, so
                    // the saved row holds a summary and no CONTENT.
                    if(mail.isEmpty("CONTENT_MIME_TYPE") && mail.isNotEmpty("CONTENT")){
                        mail.set("SUMMARY", mail.getStr("CONTENT"));
                        mail.remove("CONTENT");
                    }
                    // Mails the server returns without a folder are stored as INBOX.
                    if(mail.isEmpty("FOLDER")){
                        mail.set("FOLDER", "INBOX");
                    }
                }
                MailDao.newInstance().batchSave(mailList);

                List<Bean> modifyList = outBean.getList("MODIFY_LIST");
                // The modify cursor moves only in this success callback, and it takes its value
                // from the server response outBean, not from out. If the save fails, the cursor
                // stays and the same changes are requested next time.
                MailDao.newInstance().batchSaveModifyData(modifyList, new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean out) {
                        setMaxModifyTimeLocal(finalFolderName,outBean.getStr(MelmezaMailMgr.MAIL_TIMESTAMP_MODIFY));
                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });

                List<Bean> folderList = outBean.getList("FOLDER_LIST");
                MailFolderDao.newInstance().batchSave(folderList);

                if(dataRefresh){
                    MailUtils.sendDataRefreshBroadcast();
                }

                MailUtils.sendUnreadBroadcast();

                // The oldest-received cursor is set only once, when none is stored yet, from the
                // smallest create time in the local store. This query runs after batchSave has
                // been called. Later moves of this cursor happen only in syncOldMail.
                String localTimeStamp = getMinReceiveTimeLocal(finalFolderName);
                if(TextUtils.isEmpty(localTimeStamp)){
                    String minTimestamp = MailDao.newInstance().getMinCreateTime(finalFolderName);
                    setMinReceiveTimeLocal(finalFolderName,minTimestamp);
                }

                // The newest-received and folder cursors move only on success; an empty value
                // leaves the folder cursor stored as empty, because that setter has no check.
                setMaxReceiveTimeLocal(finalFolderName, outBean.getStr(MelmezaMailMgr.MAIL_TIMESTAMP_NEW));
                setFolderTimestamp(outBean.getStr(MelmezaMailMgr.FOLDER_TIMESTAMP));
                // A null handler is allowed; the sync still saves data and updates the cursors.
                if(handler != null){
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.d(TAG,"------doSync onError-----"+outBean.getRealErrorMsg());
                if(handler != null){
                    handler.onError(outBean);
                }
            }
        });
    }

    @Override
    public void fetchMail(String folderNames, ShortConnHandler handler) {
        Bean bean = new Bean().set(ROW_NUM, ROW_NUM_DEFAULT)
                .set(MAIL_TIMESTAMP_NEW, getMaxReceiveTimeLocal(folderNames))
                .set(MAIL_TIMESTAMP_MODIFY, getMaxModifyTimeLocal(folderNames))
                .set(FOLDER_TIMESTAMP, getFolderTimestamp())
                .set(FOLDER_NAME, folderNames)
                .set(FETCH, "1");
        doSync("fetchMail",bean,handler,true);

    }

    /**
     * Plays the bundled sent_message.mp3 unless the mail voice setting is "NO".
     */
    private void playVoice(Context context){

        String voice = MailSettingMgr.getMailSettingVoice();

        if(!voice.equals("NO")){
            try {
                AssetFileDescriptor fileDescriptor = context.getAssets().openFd("sent_message.mp3");
                mediaPlayer = new MediaPlayer();
                // openFd gives a descriptor into a larger file, so the start offset and length are
                // needed to pick out just this asset.
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                mediaPlayer.prepare();
                // Releases the player when playback ends. The field is cleared only if it still
                // points at this player, because a later call may have replaced it with a newer
                // one.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        if(mediaPlayer == mp){
                            mediaPlayer = null;
                        }
                    }
                });
                mediaPlayer.start();

            } catch (Exception e) {
                // Any failure while opening, preparing or starting releases the partly built
                // player. The error is not reported.
                if(mediaPlayer != null){
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }

        }
    }

    @Override
    public void syncOldMail(final String folderNames, final ShortConnHandler handler) {
        Bean bean = new Bean().set(ROW_NUM, 30)
                .set(MelmezaMailMgr.MAIL_TIMESTAMP_OLD, getMinReceiveTimeLocal(folderNames))
                .set(MelmezaMailMgr.FOLDER_NAME, folderNames);

        ShortConnection.doAct(SERV_ID, "syncOldMail", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> mailList = outBean.getList("MAIL_LIST");
                for(Bean bean : mailList){
                    if(bean.isEmpty("CONTENT_MIME_TYPE") && bean.isNotEmpty("CONTENT")){
                        bean.set("SUMMARY", bean.getStr("CONTENT"));
                        bean.remove("CONTENT");
                    }
                    if(bean.isEmpty("FOLDER")){
                        bean.set("FOLDER", "INBOX");
                    }
                }
                MailDao.newInstance().batchSave(mailList);
                setMinReceiveTimeLocal(folderNames,outBean.getStr(MelmezaMailMgr.MAIL_TIMESTAMP_OLD));
                if(handler != null){
                    handler.onSuccess(outBean);
                }
                // Sent after the handler runs, on success only.
                MailUtils.sendDataRefreshBroadcast();
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(TAG, outBean.getRealErrorMsg());
                if(handler != null){
                    handler.onError(outBean);
                }
            }
        });
    }

    @Override
    public void getMailFromRemote(final String mailId, final ShortConnHandler handler) {
        if(!TextUtils.isEmpty(mailId) && !mailId.equals(loadingMailId) ){
            loadingMailId = mailId;
            EMLog.d(TAG, "byId取得mail数据:"+mailId);
            ShortConnection.byId(SERV_ID,mailId, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // Cleared in both callbacks so the same id can be requested again after the
                    // request finishes.
                    loadingMailId = "";

                    // Each attachment gets CLIENT_DATA_ID, CLIENT_SERV_ID and SERV_FILE_ID copied
                    // from its DATA_ID and FILE_ID before the whole response is saved as one mail.
                    if(outBean.isNotEmpty("FILE_LIST")){
                        List<Bean> fileList = outBean.getList("FILE_LIST");
                        for(Bean file: fileList){
                            file.set("CLIENT_DATA_ID", file.getStr("DATA_ID"))
                                    .set("CLIENT_SERV_ID", "cc_open_mail")
                                    .set("SERV_FILE_ID", file.getStr("FILE_ID"));
                        }
                    }
                    MailDao.newInstance().save(outBean);

                    if (handler != null){
                        handler.onSuccess(outBean);
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    loadingMailId = "";

                    EMLog.e(TAG, outBean.getRealErrorMsg());
                    if (handler != null){
                        handler.onError(outBean);
                    }
                }
            });
        }
        else{
            EMLog.d(TAG, "正在请求mail数据, mailId:"+mailId);
        }
    }

    @Override
    public void sendMail(final Bean mail, final Context context, final String id, final int OPERATION_FLAG, final CmdCallback cmdCallback) {

        final String mailId = mail.getStr("MAIL_ID");

        List<Bean> list = mail.getList("FILE_LIST");
        if(list.size() > 0){
            mail.set("FILE_FLAG", 1);

            ShortConnection.batchUploadFile(list, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // Reads SERV_FILE_ID from each list entry after the upload and joins them with
                    // commas; files "a" and "b" give FILE_IDS "a,b".
                    List<String> fileIds = new ArrayList<>();
                    for(Bean file: list){
                        fileIds.add(file.getStr("SERV_FILE_ID"));
                    }
                    mail.set("FILE_IDS", Lang.arrayJoin(fileIds, ","));

                    sendMail(mail, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {

                            // The sound plays only when the ring stream volume is above zero,
                            // before the callback runs on this path.
                            AudioManager am = (AudioManager) EChatApp.applicationContext.getSystemService(Context.AUDIO_SERVICE);
                            int volumn = am.getStreamVolume(AudioManager.STREAM_RING);
                            if(volumn > 0){
                                playVoice(context);
                            }

                            cmdCallback.onSuccess(outBean);

                            // OPERATION_FLAG is recorded, as a string, against id only when the
                            // mail carries a MAIL_ID.
                            if(StringUtils.isNotEmpty(mailId)){
                                setOPERATION_FLAG(id, OPERATION_FLAG+"");
                            }
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            EMLog.e(TAG, outBean.getRealErrorMsg());
                            cmdCallback.onError(outBean);
                        }
                    });
                }

                @Override
                public void onError(OutBean outBean) {
                    // If the upload fails, the mail is never posted; it is saved to OUTBOX with
                    // SEND_FLAG 2 and the upload-failure text.
                    mail.set("SEND_FLAG", 2)
                            .set("FOLDER", "OUTBOX")
                            .set("ERROR_DESC", context.getString(R.string.mail_upload_fail));
                    MailFactory.getMaiMgr().saveMail(mail);

                    EMLog.e(TAG, outBean.getRealErrorMsg());
                    cmdCallback.onError(outBean);
                }
            });
        }
        else{
            // Without attachments the order differs: callback first, then the operation flag, then
            // the sound check.
            sendMail(mail, new ShortConnHandler() {

                @Override
                public void onSuccess(OutBean outBean) {
                    cmdCallback.onSuccess(outBean);
                    if(StringUtils.isNotEmpty(mailId)){
                        MailFactory.getMaiMgr().setOPERATION_FLAG(id, OPERATION_FLAG+"");
                    }

                    AudioManager am = (AudioManager) EChatApp.applicationContext.getSystemService(Context.AUDIO_SERVICE);
                    int volumn = am.getStreamVolume(AudioManager.STREAM_RING);
                    //声音设置大于0播放声音
                    if(volumn > 0){
                        playVoice(context);
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.e(TAG, outBean.getRealErrorMsg());
                    cmdCallback.onError(outBean);
                }
            });
        }
    }

    @Override
    public void sendMail(final Bean data, final ShortConnHandler handler) {
        data.set("SENDER", EMSessionManager.getUserMail())
                .set("NAME", EMSessionManager.getUserName());

        ShortConnection.doAct(SERV_ID,"sendMail", data, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                Bean dataBean = outBean.getBean("_DATA_");

                // On success the mail gets SEND_FLAG 1 and folder SENT, and it takes the server's
                // RECEIVE_TIME from _DATA_ when one is present.
                data.set("SEND_FLAG", 1)
                        .set("FOLDER", "SENT");
                if(dataBean.isNotEmpty("RECEIVE_TIME")){
                    data.set("RECEIVE_TIME", dataBean.getStr("RECEIVE_TIME"));
                }
                saveMail(data);

                if(handler != null){
                    handler.onSuccess(outBean);
                }
                MailUtils.sendDataRefreshBroadcast();
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(TAG, outBean.getRealErrorMsg());

                // An empty server message is replaced with the network_error string, so ERROR_DESC
                // is never left blank.
                String errorMsg = outBean.getRealErrorMsg();
                if(TextUtils.isEmpty(errorMsg)){
                    errorMsg = EChatApp.applicationContext.getString(R.string.network_error);
                }

                data.set("SEND_FLAG", 2)
                        .set("FOLDER", "OUTBOX")
                        .set("ERROR_DESC", errorMsg);
                MailFactory.getMaiMgr().saveMail(data);

                if(handler != null){
                    handler.onError(outBean);
                }
                // Sent on both paths, so lists refresh whether the mail went to SENT or OUTBOX.
                MailUtils.sendDataRefreshBroadcast();
            }
        });
    }



    @Override
    public void markOpen(final String mailId, final boolean isOpen) {
        // OPEN_FLAG is 1 for opened and 2 for unopened. The local row is written first from a bean
        // holding only MAIL_ID and OPEN_FLAG.
        int openFlag = isOpen?1:2;
        Bean bean = new Bean().set("MAIL_ID",mailId).set("OPEN_FLAG",openFlag);
        saveMail(bean);
        bean = new Bean().set("MAIL_IDS",mailId).set("SEEN",isOpen);
        // No handler is passed, so the server result is not observed and the local flag stays
        // whatever the outcome.
        ShortConnection.doAct(SERV_ID, "setSeenFlag", bean, null);
    }

    @Override
    public void markOpen(final Collection<String> mailIds, final boolean isOpen) {
        // Saves each id locally one at a time, then sends all ids joined into one MAIL_IDS value
        // in a single request.
        int openFlag = isOpen?1:2;
        for(String id : mailIds){
            Bean bean = new Bean().set("MAIL_ID",id).set("OPEN_FLAG",openFlag);
            saveMail(bean);
        }
        Bean bean = new Bean().set("MAIL_IDS", Lang.arrayJoin(mailIds.toArray(new String[mailIds.size()])))
                .set("SEEN",isOpen);
        ShortConnection.doAct(SERV_ID, "setSeenFlag", bean,null);
    }

    @Override
    public void markOpenAll(String folderName) {
        SqlBean sqlBean = new SqlBean()
                .and("FOLDER", folderName)
                .and("OPEN_FLAG", 2);
        List<Bean> list = getMailList(sqlBean);
        markOpenAll(list);
    }

    @Override
    public void markOpenAll(List<Bean> list) {
        List<String > idList = new ArrayList<>();

        for(Bean bean : list){
            idList.add(bean.getStr("MAIL_ID"));
            // Copies only MAIL_ID, so the local save carries just the id and the new flag, not the
            // whole row.
            Bean openFlagBean = bean.copyOf(new String[]{"MAIL_ID"});
            openFlagBean.set("OPEN_FLAG",1);
            saveMail(openFlagBean);
        }
        Bean bean = new Bean().set("MAIL_IDS", Lang.arrayJoin(idList))
                .set("SEEN",true);
        ShortConnection.doAct(SERV_ID, "setSeenFlag", bean,null);
    }

    @Override
    public void delete(final CmdCallback callback, final String... mailIds) {
        Bean bean = new Bean().set("DELETE_IDS", Lang.arrayJoin(mailIds)).set("TRUE_DELETE",false);
        ShortConnection.doAct(SERV_ID, "deleteMail", bean,  new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                for (String mailId : mailIds){
                    MailDao.newInstance().delete(mailId);
                }

                if(callback != null){
                    callback.onSuccess(outBean);
                }

            }

            @Override
            public void onError(OutBean outBean) {
                if(callback != null){
                    callback.onError(outBean);
                }
            }
        });
    }
    @Override
    public void delete(final CmdCallback callback, final Collection<String> mailIds) {
        // Converts the collection to an array and uses the varargs overload.
        delete(callback, mailIds.toArray(new String[mailIds.size()]));
    }

    @Override
    public void destroy(final CmdCallback callback,final String... mailIds) {
        Bean bean = new Bean()
                .set("DELETE_IDS", Lang.arrayJoin(mailIds))
                .set("TRUE_DELETE",true);
        ShortConnection.doAct(SERV_ID, "deleteMail", bean,  new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                for (String mailId : mailIds){
                    MailDao.newInstance().delete(mailId);
                }

                if(callback != null){
                    callback.onSuccess(outBean);
                }

            }

            @Override
            public void onError(OutBean outBean) {
                if(callback != null){
                    callback.onError(outBean);
                }
            }
        });
    }

    @Override
    public void destroy(CmdCallback callback, Collection<String> mailIds) {
        destroy(callback, mailIds.toArray(new String[mailIds.size()]));
    }

    @Override
    public void revert(final CmdCallback callback, final String mailId,String folderName) {
        Bean bean = new Bean().set("MAIL_ID", mailId).set("TOFOLDER",folderName);
        ShortConnection.doAct(SERV_ID, "reduction", bean,  new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                MailDao.newInstance().delete(mailId);
                if(callback != null){
                    callback.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if(callback != null){
                    callback.onError(outBean);
                }
            }
        });
    }

    /**
     * An empty argument yields the other one. Otherwise strings compare by character, not by
     * number, so getMaxStr("9", "10") gives "9".
     */
    private String getMaxStr(String str1,String str2){
        if(TextUtils.isEmpty(str1)){
            return str2;
        }
        else if(TextUtils.isEmpty(str2)){
            return str1;
        }
        else if(str1.compareTo(str2)>0){
            return str1;
        }
        else{
            return str2;
        }
    }

    /**
     * The mirror of getMaxStr. When both strings are equal, str1 is returned.
     */
    private String getMinStr(String str1,String str2){
        if(TextUtils.isEmpty(str1)){
            return str2;
        }
        else if(TextUtils.isEmpty(str2)){
            return str1;
        }
        else if(str1.compareTo(str2) <= 0){
            return str1;
        }
        else{
            return str2;
        }
    }

    /**
     * For each folder, sends the local min and max create times and the ids of rows with S_FLAG 1
     * and a non-null S_ATIME. Folders missing any of these are left out. If none remain, no
     * request is made and the callback is never called.
     */
    public void getMissMail(final String[] folderNames, final CmdCallback callback){
        List<Bean> list = new ArrayList<>();
        // The list is placed in param by reference, so beans added in the loop below are part of
        // the request.
        Bean param = new Bean().set("params", list);
        final MailDao mailDao = MailDao.newInstance();
        for (String folderName : folderNames){
            SqlBean sqlBean = new SqlBean()
                    .selects("MAIL_ID")
                    .and("FOLDER", folderName)
                    .and("S_FLAG", 1)
                    .andNotNull("S_ATIME");

            List<Bean> resultBeanList = mailDao.finds(sqlBean);
            Bean bean = new Bean()
                    .set("folder", folderName)
                    .set("min_time", mailDao.getMinCreateTime(folderName))
                    .set("max_time", mailDao.getMaxCreateTime(folderName))
                    .set("mail_ids", Lang.arrayJoin(getColumnStr(resultBeanList, "MAIL_ID")));

            // Each isNotEmpty is negated, so a folder is skipped if any of the three values is
            // empty.
            if(!bean.isNotEmpty("min_time") || !bean.isNotEmpty("max_time") || !bean.isNotEmpty("mail_ids")){
                continue;
            }

            list.add(bean);
        }

        if(list.isEmpty()){
            return;
        }

        ShortConnection.doAct(SERV_ID, "getMissMail",param,new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Only the INBOX, SENT and TRASH keys of the response are saved; missing keys are
                // skipped.
                if(outBean.isNotEmpty("INBOX")){
                    mailDao.batchSave(outBean.getList("INBOX"));
                }
                if(outBean.isNotEmpty("SENT")){
                    mailDao.batchSave(outBean.getList("SENT"));
                }
                if(outBean.isNotEmpty("TRASH")){
                    mailDao.batchSave(outBean.getList("TRASH"));
                }

                if(callback != null){
                    callback.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if(callback != null){
                    callback.onError(outBean);
                }
            }
        });
    }

    /**
     * Returns the named field of each row in list order; rows with MAIL_ID "a" and "b" give {"a",
     * "b"}.
     */
    private String[] getColumnStr(List<Bean> list,String filedName){
        String[] strs = new String[list.size()];
        for (int i=0;i<list.size();i++){
            strs[i] = list.get(i).getStr(filedName);
        }
        return strs;
    }
}
