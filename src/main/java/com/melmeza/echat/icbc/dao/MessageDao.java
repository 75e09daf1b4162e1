/*
 * Maps chat messages between EMMessage objects and rows of user_message. Saving turns a message
 * into a Bean, and reading turns each row back into a message. History is fetched newest first
 * with a limit and then reversed, so callers get the page in ascending time order. The context
 * argument of the constructor is ignored.
 */
package com.melmeza.echat.icbc.dao;

import android.content.Context;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.RhMessageHelper;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.MessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息对话数据操作类
 */
public class MessageDao extends BaseDao {

    public MessageDao(Context context) {

    }

    @Override
    public String getTableName() {
        return "user_message";
    }

    /**
     * 新增消息
     * 
     * @param msg
     */
    public void saveMessage(EMMessage msg) {
        if (msg != null) {
            // A null message is silently skipped.
            super.save(valueOf(msg));
        }
    }

    /**
     * 清空消息记录
     * 
     * @param chatter
     */
    public void clearAll(String chatter) {
        SqlBean sb = new SqlBean();
        sb.and("CHATTER", chatter);
        // Deletes every stored message of the conversation with that chatter.
        super.delete(sb);
    }

    /**
     * 根据消息ID获取消息
     */
    public EMMessage getMessage(String msgId) {
        Bean bean = super.find(msgId);
        if (bean == null) {
            return null;
        }
        return valueOf(bean);
    }

    /**
     * 取最近20条对话消息
     * 
     * @param chatter
     * @return
     */
    public List<EMMessage> getMessageList(String chatter) {
        // Starts from the newest messages, since a prevMsgTime of 0 disables the time filter.
        return getMessageList(chatter, 0, 20);
    }

    /**
     * 取此时间戳以前的指定条数的消息
     * 
     * @param chatter
     * @param prevMsgTime
     * @param limit
     * @return
     */
    public List<EMMessage> getMessageList(String chatter, long prevMsgTime, int limit) {
        SqlBean sb = new SqlBean();
        sb.and("CHATTER", chatter);
        // A zero or negative time means no upper bound; otherwise only messages strictly older
        // than prevMsgTime qualify, which pages backwards.
        if (0 < prevMsgTime) {
            sb.andLT("TIME_MILLIS", prevMsgTime);
        }
        // Sorting DESC with SHOWNUM picks the newest limit rows; with rows at times 10 to 50 and
        // limit 2 this yields 50 and 40.
        sb.set("SHOWNUM", limit);
        sb.orders(" TIME_MILLIS DESC ");
        List<Bean> beanList = super.finds(sb);
        List<EMMessage> list = new ArrayList<EMMessage>();
        for (Bean bean : beanList) {
            list.add(valueOf(bean));
        }
        // Flips the page to ascending time, so the example above is returned as 40 then 50.
        Collections.reverse(list);
        return list;
    }

    private EMMessage valueOf(Bean bean) {
        String localMsgId = bean.getStr("LOCAL_MESSAGE_ID");
        String from = bean.getStr("FROM_ID");
        String to = bean.getStr("TO_ID");
        String chatter = bean.getStr("CHATTER");
        long time = bean.getLong("TIME_MILLIS");
        String serverMsgId = bean.getStr("SERVER_MESSAGE_ID");
        String bodyStr = bean.getStr("BODY");

        EMMessage msg = new EMMessage();
        msg.setMsgId(localMsgId);
        msg.setFrom(from);
        msg.setTo(to);
        msg.setConversationChatter(chatter);
        msg.setMsgTime(time);
        msg.setServerMessageId(serverMsgId);
        // The stored BODY string is parsed back into a single message body.
        MessageBody msgBody = RhMessageHelper.strToMessageBody(bodyStr);
        msg.addBody(msgBody);
        // Status is derived from the stored data alone: a non-empty server id means SUCCESS, and
        // anything else means FAIL.
        if (msg.getServerMessageId() != null && (msg.getServerMessageId().length() > 0)) {
            msg.status = EMMessage.Status.SUCCESS;
        } else {
            msg.status = EMMessage.Status.FAIL;
        }
        return msg;
    }

    private Bean valueOf(EMMessage msg) {
        Bean bean = new Bean();
        // Null or empty fields, and a time that is not positive, are left out of the bean instead
        // of being stored as blanks.
        if (msg.getMsgId() != null && (msg.getMsgId().length() > 0)) {
            bean.set("LOCAL_MESSAGE_ID", msg.getMsgId());
        }
        if (msg.getFrom() != null && (msg.getFrom().length() > 0)) {
            bean.set("FROM_ID", msg.getFrom());
        }
        if (msg.getTo() != null && (msg.getTo().length() > 0)) {
            bean.set("TO_ID", msg.getTo());
        }
        if (msg.getConversationChatter() != null && (msg.getConversationChatter().length() > 0)) {
            bean.set("CHATTER", msg.getConversationChatter());
        }
        if (0 < msg.getMsgTime()) {
            bean.set("TIME_MILLIS", msg.getMsgTime());
        }
        if (msg.getServerMessageId() != null && (msg.getServerMessageId().length() > 0)) {
            bean.set("SERVER_MESSAGE_ID", msg.getServerMessageId());
        }
        // The body is always serialized, unlike the optional fields above.
        bean.set("BODY", msg.getBody().toSerialized(false));

        return bean;
    }

}
