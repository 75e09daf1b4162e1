package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.msg.EMMessage;

/**
 * 消息回调类
 */
public interface OnMessageNotifyListener {

    /**
     * 新消息提醒时回调此方法
     * @param message 新消息实体
     * @return 可以重新编辑通知栏消息内容，也可以直接返回null使用默认的消息提示
     */
    String onNewMessageNotify(EMMessage message);

    /**
     * 当收到一组消息，提示语应该设置为什么
     */
    String onLatestMessageNotify(EMMessage message,  int fromUsers, int messageNum);

    /**
     * 设置通知标题
     */
	String onSetNotificationTitle(EMMessage message);

	/**
	 * 设置通知栏小图标
	 */
	int onSetSmallIcon(EMMessage message);

}
