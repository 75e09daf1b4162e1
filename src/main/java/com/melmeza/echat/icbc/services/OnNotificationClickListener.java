package com.melmeza.echat.icbc.services;

import android.content.Intent;

import com.melmeza.echat.icbc.services.msg.EMMessage;

/**
 * 点击新消息通知栏调用此方法
 */
public interface OnNotificationClickListener {

    /**
     * 您可以重新设置点击新消息通知栏的跳转intent
     * @param message 需要操作的新消息
     * @return 不为null使用重新设置的intent，同时根据initNotificationIcon中设置的标记清除通知，返回null则走默认处理
     */
    Intent onNotificationClick(EMMessage message);

}
