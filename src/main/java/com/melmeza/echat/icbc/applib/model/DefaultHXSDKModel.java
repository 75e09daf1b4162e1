package com.melmeza.echat.icbc.applib.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 默认模型：登录信息保存在 SharedPreferences 中，配置项取默认值。
 */
public class DefaultHXSDKModel extends HXSDKModel {

    /**
     * All login values live in one private preferences file named "hxsdk_model", one key each.
     */
    private static final String PREF_NAME = "hxsdk_model";
    private static final String KEY_USER_CODE = "user_code";
    private static final String KEY_LOGIN_NAME = "login_name";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SERVER = "server";

    protected Context context = null;

    private SharedPreferences prefs;

    public DefaultHXSDKModel(Context ctx) {
        context = ctx;
        prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean saveUserCode(String userCode) {
        // commit() writes to disk on the calling thread and returns whether the write succeeded;
        // that result goes back to the caller.
        return prefs.edit().putString(KEY_USER_CODE, userCode).commit();
    }

    @Override
    public String getUserCode() {
        // Null until a user code has been saved.
        return prefs.getString(KEY_USER_CODE, null);
    }

    @Override
    public boolean saveLoginName(String loginName) {
        return prefs.edit().putString(KEY_LOGIN_NAME, loginName).commit();
    }

    @Override
    public String getLoginName() {
        return prefs.getString(KEY_LOGIN_NAME, null);
    }

    @Override
    public boolean saveToken(String token) {
        return prefs.edit().putString(KEY_TOKEN, token).commit();
    }

    @Override
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    @Override
    public void saveServer(String server) {
        // Unlike the other setters, the result of commit() is dropped.
        prefs.edit().putString(KEY_SERVER, server).commit();
    }

    @Override
    public String getServer() {
        return prefs.getString(KEY_SERVER, null);
    }

    @Override
    public String getAppProcessName() {
        // The main process takes the package name unless the manifest gives it another.
        return context.getPackageName();
    }

    @Override
    public boolean getAcceptInvitationAlways() {
        // The flags below are fixed defaults and are not stored in preferences; a subclass
        // overrides them to change one.
        return true;
    }

    @Override
    public boolean getUseHXRoster() {
        return false;
    }

    @Override
    public boolean getSettingMsgNotification() {
        return true;
    }

    @Override
    public boolean getSettingMsgSound() {
        return true;
    }

    @Override
    public boolean getSettingMsgVibrate() {
        return true;
    }

    @Override
    public boolean getSettingMsgSpeaker() {
        return true;
    }

    @Override
    public boolean getRequireReadAck() {
        return true;
    }

    @Override
    public boolean getRequireDeliveryAck() {
        return true;
    }

    @Override
    public boolean isSandboxMode() {
        return false;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }
}
