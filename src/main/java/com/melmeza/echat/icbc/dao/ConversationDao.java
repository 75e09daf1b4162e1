package com.melmeza.echat.icbc.dao;

import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话对话数据操作类
 */
public class ConversationDao extends BaseDao {
    public static final String TABLE_NAME                = "user_conversation";
    public static final String APP_SUB_CHATTER           = "APP_SUB_CHATTER";
    /**
     * 任务会话
     */
    public static final String TASK_CONVERSATION         = "TASK_CONVERSATION";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * 保存会话
     * @param conversation
     */
    public void saveConversation(EMConversation conversation) {
        // 毫秒时间
        long time = System.currentTimeMillis();
        // The bean carries only CHATTER, CHATTER_NAME and UNREAD_COUNT; LAST_MODIFIED is stamped
        // on every save so the list sorts by latest write.
        Bean bean = valueOf(conversation);
        // 最后时间
        bean.put("LAST_MODIFIED", time);
        super.save(bean);
    }

    /**
     * 根据chatter获取会话
     * @param chatter
     * @return
     */
    public EMConversation getConversation(String chatter) {
        Bean bean = super.find(chatter);
        // Returns null when no row exists for this chatter, since an empty bean maps to null.
        return valueOf(bean);
    }

    /**
     * 删除会话 By 对方id
     * @param chatter
     */
    public void deleteConversation(String chatter) {
        super.delete(chatter);
    }

    /**
     * 获取全部会话列表
     * @return
     */
    public List<EMConversation> getConversationList() {
        List<EMConversation> list = new ArrayList<EMConversation>();
        SqlBean sb = new SqlBean();
        // Newest conversation first, ordered by the save-time stamp rather than by message time.
        sb.orders("LAST_MODIFIED DESC");
        List<Bean> beanList = super.finds(sb);
        for (Bean bean : beanList) {
            list.add(valueOf(bean));
        }
        return list;
    }

    /**
     * 增加或减少未读消息记数
     * @param chatter
     * @param step
     */
    public synchronized void incrementUnreadMsgCount(String chatter, int step) {
        // Read-modify-write; synchronized only guards callers going through this instance. A
        // chatter with no row gives null here and the next line throws.
        EMConversation conv = getConversation(chatter);
        int num = conv.getUnreadMsgCount();
        // A negative step decrements; nothing clamps the count at zero.
        num += step;
        conv.setUnreadMsgCount(num);
        saveConversation(conv);
    }

    private Bean valueOf(EMConversation conv) {
        Bean bean = new Bean();
        bean.put("CHATTER", conv.getCode());
        bean.put("CHATTER_NAME", conv.getNickname());
        bean.put("UNREAD_COUNT", conv.getUnreadMsgCount());
        return bean;
    }

    private EMConversation valueOf(Bean bean) {
        EMConversation conv;
        if (bean == null || bean.isEmpty()) {
            conv = null;
        } else {
            String chatter = bean.getStr("CHATTER");
            // A missing UNREAD_COUNT reads as 0. CHATTER_NAME is saved but not read back into the
            // conversation.
            int unreadMsgCount = bean.get("UNREAD_COUNT", 0);
            conv = new EMConversation(chatter);
            conv.setUnreadMsgCount(unreadMsgCount);
        }
        return conv;
    }

}
