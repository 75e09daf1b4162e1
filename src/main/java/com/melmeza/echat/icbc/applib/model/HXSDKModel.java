package com.melmeza.echat.icbc.applib.model;

/**
 * 模型层：保存登录信息和聊天配置项，HXSDKHelper 从这里读取。
 */
public abstract class HXSDKModel {

    /**
     * Each save has a matching getter for the same value; saves other than saveServer report
     * whether the value was stored.
     */
    public abstract boolean saveUserCode(String userCode);

    public abstract String getUserCode();

    public abstract boolean saveLoginName(String loginName);

    public abstract String getLoginName();

    public abstract boolean saveToken(String token);

    public abstract String getToken();

    public abstract void saveServer(String server);

    public abstract String getServer();

    /**
     * 主进程的进程名
     */
    public abstract String getAppProcessName();

    /**
     * The flags below are settings that are read, not saved.
     */
    public abstract boolean getAcceptInvitationAlways();

    public abstract boolean getUseHXRoster();

    public abstract boolean getSettingMsgNotification();

    public abstract boolean getSettingMsgSound();

    public abstract boolean getSettingMsgVibrate();

    public abstract boolean getSettingMsgSpeaker();

    public abstract boolean getRequireReadAck();

    public abstract boolean getRequireDeliveryAck();

    public abstract boolean isSandboxMode();

    public abstract boolean isDebugMode();
}
