/*
 * Thin singleton over MessageDao: each method forwards to DAO calls, and loadMoreMsgFromDB first
 * looks up the start message to get its conversation and time.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.dao.MessageDao;
import com.melmeza.echat.icbc.services.msg.EMMessage;

import java.util.ArrayList;
import java.util.List;

public class EMMessageManager {
    private static EMMessageManager instance = new EMMessageManager();

    /**
     * Created in the private constructor from the application's base context; the singleton is
     * built when the class loads, so EChatApp must be set up by then.
     */
    MessageDao messageDao;

    private EMMessageManager() {
        messageDao = new MessageDao(EChatApp.getInstance().getBaseContext());
    }

    public static EMMessageManager getInstance() {
        return instance;
    }

    /**
     * Loads up to limit messages of the start message's conversation from its time on; the chatter
     * argument is not used and an unknown startMsgId gives an empty list.
     */
    public List<EMMessage> loadMoreMsgFromDB(String chatter, String startMsgId, int limit) {
        List<EMMessage> list = new ArrayList<>();
        EMMessage currMsg = messageDao.getMessage(startMsgId);
        if (currMsg == null) {
            return list;
        }
        list = messageDao.getMessageList(currMsg.getConversationChatter(),
                currMsg.getMsgTime(), limit);
        return list;
    }

    public List<EMMessage> getMessageList(String conversationId) {
        return messageDao.getMessageList(conversationId);

    }

    public void updateMessage(EMMessage msg) {
        messageDao.saveMessage(msg);
    }

    public EMMessage getMessage(String messageId) {

        return messageDao.getMessage(messageId);
    }

    public void deleteMessage(String msgId) {
        messageDao.delete(msgId);
    }


    /**
     * Clears the messages stored under this conversation key; quitAndDeleteGroup passes the full
     * group conversation id.
     */
    public void deleteAllMessage(String conversationChatter) {

        messageDao.clearAll(conversationChatter);
    }

    public void saveMessage(EMMessage msg) {
        messageDao.saveMessage(msg);
    }
}
