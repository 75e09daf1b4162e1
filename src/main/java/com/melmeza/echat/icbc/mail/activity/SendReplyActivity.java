/*
 * Compose screen for forwarding, drafts and editing, built on AbstractSendActivity. On create it
 * prefills the body with blank lines and the signature. It then adds an optional receiver and an
 * optional attachment taken from the intent. The body and attachment are kept as the starting
 * state, and on back isSave compares the current fields against them to decide whether to offer
 * saving a draft.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 转发，草稿，编辑
 *
 */
public class SendReplyActivity extends AbstractSendActivity {

    public static final String CALLBACK = "FLAG";
    public static final String RECEIVER = "RECEIVER";
    public static final String ATTACH = "ATTACH";
    private String TAG = "SendReplyActivity";
    private List<String> oldSend = new ArrayList<String>();
    private List<Bean> OldFileList = new ArrayList<>();
    private Bean attaBean;
    private String oldContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //正文预留空行并加上签名
        neirong.setText(Html.fromHtml("<br/><br/><br/><br/>" + MailSettingMgr.getMailSettingSign() + "<br/><br/><br/>"));
        // Keeps the untouched prefilled body so isSave can tell whether the user changed it.
        oldContent = neirong.getText().toString();
        String receiver = getIntent().getStringExtra(RECEIVER);
        if (StringUtils.isNotEmpty(receiver)) {
            if (!oldSend.contains(receiver)) {
                oldSend.add(receiver);
            }
            this.addChildView(receiver, req);
        }

        //附件
        @SuppressWarnings("unchecked")
        HashMap<String, String> map;
        // Any exception from reading the extra or building the Bean is swallowed, so no attachment
        // is added from it.
        try {
            map = (HashMap<String, String>) getIntent().getSerializableExtra(ATTACH);
            attaBean = new Bean(map);
        } catch (Exception e) {
        }
        if (attaBean != null) {
            // Also recorded in OldFileList, so isSave does not count the passed-in attachment as a
            // change.
            OldFileList.add(attaBean);
            addAttachView(attaBean);
        }
        String flag = getIntent().getStringExtra(CALLBACK);
        // Only the exact string callback triggers this: the subject comes from question_return,
        // and focus moves to the body with the cursor at its start, ahead of the blank lines.
        if (flag != null && flag.equals("callback")) {
            query.requestFocus();
            zhuti.setText(R.string.question_return);//主题
            neirong.setFocusable(true);
            neirong.setFocusableInTouchMode(true);
            neirong.requestFocus();
            neirong.setSelection(0);
        }
    }

    @Override
    public ArrayList<String> getUrls() {
        return urls;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the starting one.
        this.setIntent(intent);
        // Overwrites urls; when the extra is absent it becomes null and addPic is skipped.
        this.urls = getIntent().getStringArrayListExtra("urls");
        if (urls != null) {
            addPic();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void initReply(String mailId) {
    }

    /**
     * 判断草稿是否需要保存
     */
    private boolean isSave() {
        // Any recipient, a non-empty subject, a changed body, or a file list whose toString
        // differs from OldFileList counts as a change; with none of these, back just closes.
        if (mailToList.size() > 0 || ccList.size() > 0 || bccList.size() > 0 || StringUtils.isNotEmpty(zhuti.getText().toString()) || !oldContent.equals(neirong.getText().toString())
                || !files.toString().equals(OldFileList.toString())) {
            return true;
        }
        return false;
    }

    @Override
    protected void absBack() {
        //隐藏软键盘
        InputTools.hideInput(this);
        //校验草稿箱内容是否有修改
        boolean isSave = isSave();
        if (isSave) {
            // Offers delete or save in a bottom menu; delete closes without saving, and every tap
            // dismisses the dialog.
            List<CommonMenuItem> menuList = new ArrayList<>();
            menuList.add(CommonMenuItem.create("del", getString(R.string.delete_draft), 0, "red"));
            menuList.add(CommonMenuItem.create("save", getString(R.string.save_draft)));
            //0：del 1：save
            final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, menuList);
            dialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonMenuItem menu = (CommonMenuItem) v.getTag();
                    if (menu != null) {
                        if (menu.getCode().equals("del")) {
                            SendReplyActivity.this.finish();
                        } else if (menu.getCode().equals("save")){
                            int filenum = files.size();
                            // Saves the current mail as a new draft with a fresh UUID id, folder
                            // DRAFT and SEND_FLAG 3, then closes the screen.
                            Bean mailBean = SendReplyActivity.this.getMailBean().set("MAIL_ID", Lang.getUUID())
                                    .set("FOLDER", "DRAFT")
                                    .set("SEND_FLAG", 3);
                            // FILE_FLAG is set only when at least one file is attached; otherwise
                            // it stays as getMailBean built it.
                            if (filenum > 0) {
                                mailBean.set("FILE_FLAG", 1);
                            }
                            MailFactory.getMaiMgr().saveMail(mailBean);
                            SendReplyActivity.this.finish();
                        }
                    }
                    dialog.dismiss();
                }
            });
        } else {
            finish();
        }
    }
}
