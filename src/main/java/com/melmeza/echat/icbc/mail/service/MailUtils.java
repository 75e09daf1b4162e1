/*
 * Shared mail helpers: folder codes with their display names, broadcast actions for list and
 * detail refreshes, and parsing of address headers and image ids out of mail text. They also push
 * the INBOX unread count to the red-flag store and launcher badge, raise new-mail notifications
 * when the user setting allows, and write text content to a file.
 */
package com.melmeza.echat.icbc.mail.service;

import android.content.Intent;
import android.text.TextUtils;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.EMNotifier;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.dis.EMRedFlagEvent;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.IOUtils;

public class MailUtils {
    /**
     * 收件箱
     */
    public static final String BOX_IN = "INBOX";
    /**
     * 已发送
     */
    public static final String BOX_SENT = "SENT";
    /**
     * 草稿箱
     */
    public static final String BOX_DRAFT = "DRAFT";
    /**
     * 发件箱
     */
    public static final String BOX_OUTBOX = "OUTBOX";
    /**
     * 垃圾箱
     */
    public static final String BOX_DELETED = "TRASH";
    /**
     * 邮件设置
     */
    public static final String BOX_SETTING = "/mail/detail";

    public static final String A_IMG_PREFIX = "cochatImgBrowser:";    //标记A图片

    /**
     * Captures what follows the marker up to the closing double quote, trimming spaces on both
     * sides. The lazy match keeps several quoted values on one line separate, so
     * "cochatImgBrowser: abc " yields abc.
     */
    private static Pattern A_IMG_PREFIX_PATTERN = Pattern.compile("\"\\s*cochatImgBrowser:\\s*(.*?)\\s*\"", Pattern.MULTILINE);

    public static final String COLOR_RED = "red";

    public static final String BEAN_FROM = "BEAN_FROM";
    public static final String BEAN_NAME = "BEAN_NAME";
    public static final String BEAN_MAIL = "BEAN_MAIL";


    /**
     * 数据刷新
     */
    public static final String BROADCAST_MAIL_DATA_REFRESH = "BROADCAST_MAIL_DATA_REFRESH";

    public static void sendDataRefreshBroadcast() {
        Intent intent = new Intent(MailUtils.BROADCAST_MAIL_DATA_REFRESH);
        EChatApp.getInstance().sendBroadcast(intent);
    }

    /**
     * 详情刷新
     */
    public static final String BROADCAST_MAIL_DETAIL_REFRESH = "BROADCAST_MAIL_DETAIL_REFRESH";

    public static void sendDetailRefreshBroadcast(String mailId) {
        Intent intent = new Intent(MailUtils.BROADCAST_MAIL_DETAIL_REFRESH);
        intent.putExtra("MAIL_ID", mailId);
        EChatApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Built once when the class loads, reading strings through the EChatApp instance, so that
     * instance must exist before MailUtils is first used.
     */
    private static final Bean BOX_MATCH = new Bean().set(BOX_IN, EChatApp.getInstance().getString(R.string.INBOX))
            .set(BOX_SENT, EChatApp.getInstance().getString(R.string.SENT))
            .set(BOX_DELETED, EChatApp.getInstance().getString(R.string.DELETED))
            .set(BOX_DRAFT, EChatApp.getInstance().getString(R.string.DRAFT))
            .set(BOX_OUTBOX, EChatApp.getInstance().getString(R.string.OUTBOX))
            .set(BOX_SETTING, EChatApp.getInstance().getString(R.string.MAIL_SETTING));

    public static String getFolderName(String folderName) {
        return BOX_MATCH.getStr(folderName);
    }

    /**
     * Returns ids in order of appearance with duplicates kept; null or empty text gives an empty
     * list.
     */
    public static List<String> parseMailImageId(String data) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            Matcher m = A_IMG_PREFIX_PATTERN.matcher(data);
            while (m.find()) {
                if (m.groupCount() > 0) {
                    list.add(m.group(1));
                }
            }
        }
        return list;
    }

    public static String getRealMailImageId(String id) {
        if (id == null) {
            id = "";
        }
        // Removes the marker both as written and in lower case, so cochatImgBrowser:42 and
        // cochatimgbrowser:42 both give 42; null becomes an empty string.
        return id.replaceAll(MailUtils.A_IMG_PREFIX, "").replaceAll(MailUtils.A_IMG_PREFIX.toLowerCase(), "");
    }

    public static List<String> getRealMailImageUrl(List<String> list) {
        List<String> relList = new ArrayList<>();
        for (String id : list) {
            relList.add(ImageUtils.getImageUrl(id, "800"));
        }
        return relList;
    }

    /**
     * Splits "Name <box>" into the text before the angle brackets and the text inside them; the
     * lazy first group stops before the spaces ahead of "<".
     */
    private final static Pattern MAIL_PATTERN = Pattern.compile("(.*?)\\s*<(.*?)>", Pattern.MULTILINE);

    public static Bean parseMail(String cur, String from) {
        Matcher m = MAIL_PATTERN.matcher(cur);
        String name = "";
        String mail = "";
        // Uses find rather than a full match, so only the first bracketed pair counts; without
        // brackets the whole input becomes the address.
        if (m.find()) {
            if (m.groupCount() >= 2) {
                name = m.group(1);
                mail = m.group(2);
            }
        } else {
            mail = cur;
        }
        // An empty display name, as in "<box>", falls back to the address, so each entry has a
        // name to show.
        if (TextUtils.isEmpty(name)) {
            name = mail;
        }
        return getFormBean(from, name, mail);
    }

    public static Bean getFormBean(String from, String name, String mail) {
        return new Bean()
                .set(BEAN_FROM, from)
                .set(BEAN_NAME, name)
                .set(BEAN_MAIL, mail);
    }

    /**
     * Splits on commas and keeps the first entry for each address in input order, so "A <x>,B <x>"
     * yields only A; empty input gives an empty list.
     */
    public static List<Bean> parseMailList(String cur, String from) {
        List<String> mailSet = new ArrayList<>();
        List<Bean> mailFormList = new ArrayList<>();
        if (!TextUtils.isEmpty(cur)) {
            String[] curArr = cur.split(",");
            for (String str : curArr) {
                Bean formBean = MailUtils.parseMail(str, from);
                String mail = formBean.getStr(BEAN_MAIL);
                if (!mailSet.contains(mail)) {
                    mailSet.add(mail);
                    mailFormList.add(formBean);
                }
            }
        }
        return mailFormList;
    }

    public static String parseMailName(String cur) {
        List<Bean> list = parseMailList(cur, "");
        List<String> nameList = new ArrayList<>();
        for (Bean bean : list) {
            nameList.add(bean.getStr(MailUtils.BEAN_NAME));
        }
        return Lang.arrayJoin(nameList);
    }

    /**
     * True when the text contains a slash or an at sign, either one being enough; null or empty
     * text is false and no other form is checked.
     */
    public static boolean isRightfulMail(String cur) {
        boolean isRightful = false;
        if (!TextUtils.isEmpty(cur)) {
            if (cur.contains("/")) {
                isRightful = true;
            }
            if (cur.contains("@")) {
                isRightful = true;
            }
        }
        return isRightful;
    }

    /**
     * Stores the INBOX count from getUnReadNumByFolder as the PRIVATE_MAIL red flag and sets the
     * launcher icon badge to the same number.
     */
    public static void sendUnreadBroadcast() {
        int unReadNum = MailFactory.getMaiMgr().getUnReadNumByFolder(MailUtils.BOX_IN);
        EMRedFlagEvent redFlagEvent = new EMRedFlagEvent().setAppCode("PRIVATE_MAIL").setUnread(unReadNum);
        RedFlagEventMgr.instance().save(redFlagEvent, "");
        ShortcutBadger.with(EChatApp.applicationContext).count(unReadNum);
    }

    public static void notifyNewMail(String content) {
        // Posts the text and the new-message cue only when SettingMgr.getNewMsg() returns 1; any
        // other value suppresses both.
        if (SettingMgr.getNewMsg() == 1) {
            EMNotifier.getInstance(EChatApp.applicationContext).notifyText(content);
            EMNotifier.getInstance(EChatApp.applicationContext).notifyOnNewMsg();
        }
    }

    public static void writeTxtFile(String fileName, String content) {
        // Writes to fileName plus "_content.txt" under StorageHelper's file path, replacing
        // earlier content since FileWriter opens without append; "42" goes to 42_content.txt.
        File txtFile = new File(StorageHelper.getInstance().getFilePath(), fileName + "_content.txt");
        FileWriter fileWrite = null;
        try {
            fileWrite = new FileWriter(txtFile);
            fileWrite.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closeQuietly also accepts the null left behind when the FileWriter constructor
            // threw.
            IOUtils.closeQuietly(fileWrite);
        }
    }
}
