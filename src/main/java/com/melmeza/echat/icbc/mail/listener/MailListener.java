/*
 * Handles mail push events by their code, turning each event's datas bean into a local store
 * write, a remote sync through the manager from MailFactory, or both. New-mail syncs save any
 * pushed list, refresh the unread badge and raise at most one new-mail notification. Send-status
 * events settle a pending outgoing mail and show a toast. After any event, matched or not, a
 * data-refresh broadcast goes out.
 */
package com.melmeza.echat.icbc.mail.listener;

import android.text.TextUtils;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.RhEventListener;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.List;

public class MailListener implements RhEventListener {

    /**
     * Event codes that onEvent switches on; any other code only reaches the refresh broadcast at
     * the end of onEvent.
     */
    public static final String SYNC_MAIL = "SYNC_MAIL";

    public static final String SYNC_OLD_MAIL = "SYNC_OLD_MAIL";

    public static final String SYNC_MAIL_CONTENT = "SYNC_MAIL_CONTENT";

    public static final String SYNC_ONE_MAIL_CONTENT = "SYNC_ONE_MAIL_CONTENT";

    public static final String SEND_MAIL_STATUS = "SEND_MAIL_STATUS";

    @Override
    public void onEvent(String code, Bean event) {
        final Bean datas = event.getBean("datas");
        switch (code) {
            case SYNC_MAIL_CONTENT:
                // This code ignores datas and fetches INBOX with a null handler, so nothing runs
                // when the fetch finishes.
                MailFactory.getMaiMgr().fetchMail(MailUtils.BOX_IN, null);
                break;
            case SYNC_MAIL:
                // A one-element array lets the anonymous handlers below flip the flag, since
                // captured locals must be effectively final. When mailList is non-empty the
                // notification fires here, and both callbacks then skip it. Otherwise whichever
                // callback runs first sends it.
                final boolean[] notifyFlag = {false};//多次拉取获得最新消息后，只需要通知一次
                if (datas.isNotEmpty("mailList")) {
                    List<Bean> list = JsonUtils.toBeanList(datas.getStr("mailList"));
                    MailFactory.getMaiMgr().batchSaveMail(list);
                    MailUtils.sendUnreadBroadcast();
                    if (!notifyFlag[0]) {
                        notifyNewMail(event);
                        notifyFlag[0] = true;
                    }
                }
                // The fetch runs whether or not mailList was present, for the folder named in
                // datas.
                String folderName = datas.getStr("folder_name");
                MailFactory.getMaiMgr().fetchMail(folderName, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        if (!notifyFlag[0]) {
                            notifyNewMail(event);
                            notifyFlag[0] = true;
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        if (!notifyFlag[0]) {
                            notifyNewMail(event);
                            notifyFlag[0] = true;
                        }
                    }
                });

                break;
            case SYNC_ONE_MAIL_CONTENT:
                final String id = datas.getStr("MAIL_ID");
                // A missing or empty MAIL_ID skips the remote fetch. On success a detail-refresh
                // broadcast carries the id, and errors are ignored.
                if (!TextUtils.isEmpty(id)) {
                    MailFactory.getMaiMgr().getMailFromRemote(id, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            MailUtils.sendDetailRefreshBroadcast(id);
                        }

                        @Override
                        public void onError(OutBean outBean) {
                        }
                    });
                }
                break;
            case SYNC_OLD_MAIL: //获取旧的邮件
                String oldFolderName = datas.getStr("folder_name");
                MailFactory.getMaiMgr().syncOldMail(oldFolderName, null);
                break;
            case SEND_MAIL_STATUS:
                String action = datas.getStr("action");
                String mailId = datas.getStr("mail_id");
                Bean localeBean = MailFactory.getMaiMgr().getMail(mailId);
                // This acts only when the mail exists locally with SEND_FLAG equal to 3; any other
                // state changes nothing and shows no toast. Any action other than "success" takes
                // the failure branch, which also moves the mail into OUTBOX.
                if (localeBean != null && localeBean.equals("SEND_FLAG", 3)) {
                    if ("success".equals(action)) {//发送成功
                        Bean bean = new Bean().set("MAIL_ID", mailId).set("SEND_FLAG", 1);
                        MailFactory.getMaiMgr().saveMail(bean);
                        // Toast creation needs a thread with a Looper, so it is posted to the
                        // app's global handler.
                        EChatApp.getInstance().getGlobalHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(EChatApp.applicationContext, EChatApp.applicationContext.getString(R.string.mail_send_success), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    } else {//发送失败
                        Bean bean = new Bean().set("MAIL_ID", mailId).set("FOLDER", MailUtils.BOX_OUTBOX).set("SEND_FLAG", 2);//将该邮件标记为发送失败，并保存到本地发件箱
                        MailFactory.getMaiMgr().saveMail(bean);
                        EChatApp.getInstance().getGlobalHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(EChatApp.applicationContext, EChatApp.applicationContext.getString(R.string.mail_server_error), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
                break;
        }
        MailUtils.sendDataRefreshBroadcast();
    }

    /**
     * Notifies only when the event holds a non-empty notification with non-empty content.
     * MailUtils.notifyNewMail then applies the user's new-message setting.
     */
    private void notifyNewMail(Bean event) {
        if (event.isNotEmpty("notification")) {
            Bean bean = event.getBean("notification");
            if (bean.isNotEmpty("content")) {
                MailUtils.notifyNewMail(bean.getStr("content"));
            }
        }
    }
}
