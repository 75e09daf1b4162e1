/*
 * Keeps the user's notification preferences and a phone-network flag in local key-value storage,
 * and exchanges the preferences with the server through short-connection actions. setting reads
 * each preference through its getter and uploads the result. getSetting works the other way: it
 * saves each non-empty key from the server reply locally, then passes the reply on. The device
 * methods send the current session user code to two other services, to list recent logins, list
 * bound devices or unbind one.
 */
package com.melmeza.echat.icbc.chatui.setting.service;

import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

public class SettingMgr {

    /**
     * Service name used for both upload and download of preferences; the two calls differ only in
     * the action string.
     */
    private static final String CC_ORG_USER_SETTING = "CC_ORG_USER_SETTING";// 用户消息推送设置

    private static final String CC_DEVICE_LOGIN_LOG_CLIENT = "CC_DEVICE_LOGIN_LOG_CLIENT";

    private static final String CC_DEVICE_USER_BIND_CLIENT = "CC_DEVICE_USER_BIND_CLIENT";


    public static void setting(ShortConnHandler processor) {
        // Every value goes through the getters below, so an unset or out-of-range stored value is
        // uploaded as its default code and not as raw storage.
        Bean bean = new Bean().set(NEW_MSG, getNewMsg()).set(MSG_NOT_ALERT, getMsgNotAlert()).set(NTF_DIS_DTL, getNtfDisDtl())
                .set(NTF_SOUND, getNtfSound()).set(NTF_SHAKE, getNtfShake());

        // The reply goes straight to the caller's handler; nothing is stored locally here, unlike
        // getSetting.
        ShortConnection.doAct(CC_ORG_USER_SETTING, "setting", bean, processor);
    }

    public static void getSetting(final ShortConnHandler processor) {

        // No request body is sent; the wrapping handler stores the reply before the caller sees
        // it.
        ShortConnection.doAct(CC_ORG_USER_SETTING, "getSetting", null, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean bean) {

                // Expects the reply's data to be a Bean holding the five preference keys.
                Bean data = (Bean) bean.getData();
                String[] keys = { NEW_MSG, MSG_NOT_ALERT, NTF_DIS_DTL, NTF_SOUND, NTF_SHAKE };

                for (String key : keys) {
                    // A key missing or empty in the reply leaves its saved value as it was, so a
                    // partial reply updates only the keys it carries. Values are saved as sent,
                    // without the 1/2 clamping the getters apply on read.
                    if (data.isNotEmpty(key)) {
                        KeyValueMgr.saveValue(key, data.getLong(key));
                    }
                }

                // processor may be null, in which case the reply only refreshes local storage.
                if (processor != null) {
                    processor.onSuccess(bean);
                }
            }

            @Override
            public void onError(OutBean bean) {

                if (processor != null) {
                    processor.onError(bean);
                }
            }
        });

    }

    public static final String NEW_MSG        = "NEW_MSG";  //接受新消息通知
    public static final String MSG_NOT_ALERT = "MSG_NOT_ALERT"; //消息不提示
    public static final String NTF_DIS_DTL = "NTF_DIS_DTL";  //通知显示消息详情
    public static final String NTF_SOUND    = "NTF_SOUND";  //声音
    public static final String NTF_SHAKE  = "NTF_SHAKE";  //震动 1 开 2 关

    /**
     * Defaults to 1, and any stored value other than 2 is reported as 1; for example, a stored 0
     * or 5 returns 1, so the result is always 1 or 2.
     */
    public static long getNewMsg() {
        long value = KeyValueMgr.getValue(NEW_MSG, 1L);

        if (value != 2L) {
            value = 1L;
        }

        return value;
    }

    /**
     * Unlike the other getters, returns the stored value unchanged and defaults to 0 when nothing
     * is saved.
     */
    public static long getMsgNotAlert() {

        return KeyValueMgr.getValue(MSG_NOT_ALERT, 0L);
    }

    /**
     * Same scheme as getNewMsg: the default is 1 and only a stored 2 is reported as 2.
     */
    public static long getNtfDisDtl() {
        long value = KeyValueMgr.getValue(NTF_DIS_DTL, 1L);

        if (value != 2L) {
            value = 1L;
        }

        return value;
    }

    /**
     * Opposite default from the two above: the default is 2 and only a stored 1 is reported as 1;
     * for example, a stored 0 returns 2.
     */
    public static long getNtfSound() {
        long value = KeyValueMgr.getValue(NTF_SOUND, 2L);

        if (value != 1L) {
            value = 2L;
        }

        return value;
    }

    /**
     * Same scheme as getNtfSound: anything but 1 becomes 2.
     */
    public static long getNtfShake() {
        long value = KeyValueMgr.getValue(NTF_SHAKE, 2L);

        if (value != 1L) {
            value = 2L;
        }

        return value;
    }


    /**
     * Sends only the session user code; the reply goes unchanged to processor.
     */
    public static void getTopLoginLog(ShortConnHandler processor) {
        Bean bean = new Bean().set("userCode", EMSessionManager.getUserCode());

        ShortConnection.doAct(CC_DEVICE_LOGIN_LOG_CLIENT, "getTopLoginLog", bean, processor);
    }

    public static void getCommonDeviceList(ShortConnHandler processor) {
        Bean bean = new Bean().set("userCode", EMSessionManager.getUserCode());

        ShortConnection.doAct(CC_DEVICE_USER_BIND_CLIENT, "getDevicesByUser", bean, processor);
    }

    /**
     * The binding to remove is identified by the session user code together with deviceId.
     */
    public static void deleteCommonDevice(String deviceId, ShortConnHandler processor) {
        Bean bean = new Bean().set("userCode", EMSessionManager.getUserCode()).set("deviceId", deviceId);

        ShortConnection.doAct(CC_DEVICE_USER_BIND_CLIENT, "delBoundDevice", bean, processor);
    }

    public static final String USE_PHONE_NETWORK = "USE_PHONE_NETWORK";

    /**
     * Returns the stored long narrowed to int, defaulting to 1; savePhoneNetUseFlag only stores 1
     * or 2.
     */
    public static int getPhoneNetUseFlag() {
        return (int) KeyValueMgr.getValue(USE_PHONE_NETWORK, 1L);
    }

    /**
     * Any flag other than 1 is saved as 2; for example, 0 or 3 is saved as 2.
     */
    public static void savePhoneNetUseFlag(int flag) {
        if (flag != 1) {
            flag = 2;
        }

        KeyValueMgr.saveValue(USE_PHONE_NETWORK, flag);
    }
}
