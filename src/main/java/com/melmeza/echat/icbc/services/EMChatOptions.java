package com.melmeza.echat.icbc.services;

/**
 * 聊天配置项，由 HXSDKHelper.initHXOptions 根据模型设置。
 */
public class EMChatOptions {

    /**
     * These defaults hold until initHXOptions sets the values. Every option except useRoster
     * starts true.
     */
    private boolean acceptInvitationAlways = true;
    private boolean useRoster = false;
    private boolean notifyBySoundAndVibrate = true;
    private boolean noticeBySound = true;
    private boolean noticedByVibrate = true;
    private boolean useSpeaker = true;
    private boolean requireAck = true;
    private boolean requireDeliveryAck = true;
    /**
     * Both listeners stay null until their setters are called.
     */
    private OnNotificationClickListener notificationClickListener;
    private OnMessageNotifyListener notifyListener;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setUseRoster(boolean value) {
        useRoster = value;
    }

    public boolean getNotifyBySoundAndVibrate() {
        return notifyBySoundAndVibrate;
    }

    public void setNotifyBySoundAndVibrate(boolean value) {
        notifyBySoundAndVibrate = value;
    }

    public void setNoticeBySound(boolean value) {
        noticeBySound = value;
    }

    public void setNoticedByVibrate(boolean value) {
        noticedByVibrate = value;
    }

    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    public boolean getRequireAck() {
        return requireAck;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        notificationClickListener = listener;
    }

    /**
     * Stores the message notify listener. A later call replaces it, and passing null clears it.
     */
    public void setNotifyText(OnMessageNotifyListener listener) {
        notifyListener = listener;
    }
}
