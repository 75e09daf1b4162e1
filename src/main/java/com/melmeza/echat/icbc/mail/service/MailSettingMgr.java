/*
 * Keeps the mail switches as YES or NO strings in KeyValueMgr, reading YES when nothing is saved.
 * The signature is stored the same way, with a string resource as its default. changeMailSetting
 * flips a switch, then renderView redraws the given toggle view from the newly stored value.
 */
package com.melmeza.echat.icbc.mail.service;

import android.view.View;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

public class MailSettingMgr {
    public static final String YES = "YES";
    public static final String NO = "NO";

    public static final String MAIL_SETTING_NOTIFY = "MAIL_SETTING_NOTIFY";
    public static final String MAIL_SETTING_HEAD_PICTURE = "MAIL_SETTING_HEAD_PICTURE";
    public static final String MAIL_SETTING_VOICE = "MAIL_SETTING_VOICE";
    public static final String MAIL_SETTING_SIGN = "MAIL_SETTING_SIGN";

    /**
     * Each switch getter returns the stored value, or YES for a key never saved, so a fresh
     * install reports every switch as on.
     */
    public static String getMailSettingNotify() {
        return KeyValueMgr.getValue(MAIL_SETTING_NOTIFY, YES);
    }

    public static String getMailSettingHeadPicture() {
        return KeyValueMgr.getValue(MAIL_SETTING_HEAD_PICTURE, YES);
    }

    public static String getMailSettingVoice() {
        return KeyValueMgr.getValue(MAIL_SETTING_VOICE, YES);
    }

    /**
     * The signature is free text, not a YES/NO switch; with no saved value it falls back to the
     * e_coroperation string resource.
     */
    public static String getMailSettingSign() {
        return KeyValueMgr.getValue(MAIL_SETTING_SIGN, EChatApp.getInstance().getString(R.string.e_coroperation));
    }

    /**
     * Notify first syncs the PRIVATE_MAIL app notify flag, then falls through to toggle the stored
     * value. Any other key is ignored.
     */
    public static void changeMailSetting(String key, View v) {
        switch (key) {
            case MAIL_SETTING_NOTIFY:
                EMAppDef mailApp = AppDefMgr.instance().getAppByCode("PRIVATE_MAIL");
                if (mailApp != null) {
                    // Reads the notify setting before the toggle below, so the app gets the value
                    // the toggle is about to store.
                    AppDefMgr.instance().setAppNotify(mailApp.getId(), !getMailSettingNotify().equals(YES), null);
                }
                // falls through to toggle the stored value
            case MAIL_SETTING_HEAD_PICTURE:
            case MAIL_SETTING_VOICE:
                // Reads with the same YES default as the getters, so the first toggle of a
                // never-saved key stores NO.
                String value = KeyValueMgr.getValue(key, YES);
                if (value.equals(YES)) {
                    KeyValueMgr.saveValue(key, NO);
                } else {
                    KeyValueMgr.saveValue(key, YES);
                }
                // The redraw comes after the save so the view reflects the value just written.
                renderView(key, v);
                break;
        }
    }

    /**
     * Any value other than YES, not only NO, draws the close icon, and an unsaved key draws the
     * open icon.
     */
    public static void renderView(String key, View v) {
        String value = KeyValueMgr.getValue(key, YES);
        if (value.equals(YES)) {
            v.setBackgroundResource(R.drawable.open_icon);
        } else {
            v.setBackgroundResource(R.drawable.close_icon);
        }
    }
}
