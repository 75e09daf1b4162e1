package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * conversation
 *
 *
 */
public class EMConversation  {

	/**
	 * 10^9 is added to the last message time of pinned chats so they sort above unpinned ones;
	 * this works only while the time values stay below that offset.
	 */
	private final static long TOP_CHAT_FACTOR = (long)Math.pow(10, 9);

	private static final String TAG = "conversation";

	private List<EMMessage> messages = null;
	private int unreadMsgCount = 0;
	private String fullID;
	private String nickname;
	private String srcID;

	private boolean redFlag = false;

	/**
	 * 初始化conversation
	 */
	public EMConversation(String fullID) {

		if (fullID == null || fullID.length() == 0) {
			throw new RuntimeException("full id can not be null!");
		}
		this.fullID = fullID;
	}

	/**
	 * 初始化conversation
	 */
	public EMConversation(String id, IDUtils.IDType type) {

		if (id == null || id.length() == 0) {
			throw new RuntimeException("id can not be null!");
		}
		fullID = IDUtils.getFullId(id, type);
	}

	/**
	 * 将消息加入到此对话中，并增加未读数
	 *
	 * @param message
	 *            消息对象
	 */
	public void addMessage(EMMessage message) {

		addMessage(message, true);

	}

	/**
	 * 将消息加入到此对话中。
	 * 
	 * @param message
	 *            消息对象
	 * @param unreadIncrement
	 *            是否增加未读数
	 */
	public void addMessage(EMMessage message, boolean unreadIncrement) {

		// Only a repeat of the last cached message id counts as a duplicate; an older repeat
		// further back is still added.
		boolean successful = addCacheMessage(message);

		if(!successful) {
			EMLog.w(TAG, "message repeat: " + message);
			return;
		}

		EMMessageManager.getInstance().saveMessage(message);

		if (unreadIncrement) {
			int unreadMsgCount = getUnreadMsgCount();
			unreadMsgCount++;
			setUnreadMsgCount(unreadMsgCount);
		}
	}

	/**
	 * 获取此对话未读消息数目
	 * 
	 * @return
	 */
	public int getUnreadMsgCount() {
		// A negative count is clamped to 0 when read.
		if (unreadMsgCount < 0) {
			unreadMsgCount = 0;
		}
		return unreadMsgCount;
	}

	/**
	 * 设置未读数
	 * 
	 * @param unread
	 */
	public void setUnreadMsgCount(int unread) {

		unreadMsgCount = unread;
	}

	/**
	 * 重置未读数为0
	 * 
	 */
	public void resetUnreadMsgCount() {

		unreadMsgCount = 0;

		EMConversationManager.getInstance().markMsgAllRead(fullID);
	}

	/**
	 * 获取此对话中消息数量
	 * 
	 * @return
	 */
	public int getMsgCount() {

		return getAllMessages().size();

	}

	/**
	 * 获取指定position的message
	 * 
	 * @param i
	 * @return
	 */
	public EMMessage getMessage(int i) {

		if (i >= getAllMessages().size()) {
			EMLog.e(TAG, "outofbound, messages.size:" + getAllMessages().size());
			return null;
		}

		EMMessage retMsg = getAllMessages().get(i);
		// Reading a message by position marks it read and lowers the unread count, never below
		// zero.
		if (retMsg != null && retMsg.isUnread()) {
			retMsg.setUnread(false);

			if (unreadMsgCount > 0) {
				unreadMsgCount -= 1;
			}
		}
		return retMsg;
	}

	/**
	 * 从数据库加载更多消息，并插入到messages的最前面
	 *
	 * @param fromMsgId
	 * @param count
	 * @return
	 */
	public List<EMMessage> loadMoreMsgFromDB(String fromMsgId, int count) {

		List<EMMessage> newLoadMsgs = EMMessageManager.getInstance().loadMoreMsgFromDB(fullID, fromMsgId, count);

		// Older messages go at the front so the list stays oldest first; messages must already be
		// loaded through getAllMessages or this throws.
		messages.addAll(0, newLoadMsgs);
		return newLoadMsgs;
	}



	/**
	 * 加载更多群消息，与loadMoreMsgFromDB相同
	 * @param fromMsgId
	 * @param count
	 * @return
	 */
	public List<EMMessage> loadMoreGroupMsgFromDB(String fromMsgId, int count) {

		return loadMoreMsgFromDB(fromMsgId, count);
	}

	/**
	 * 获取指定消息id的消息
	 * 
	 * @param messageId
	 * @return
	 */
	public EMMessage getMessage(String messageId) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			EMMessage message = messages.get(i);
			if (message.getMsgId().equals(messageId)) {
				if (message.isUnread()) {
					message.setUnread(false);

					if (unreadMsgCount > 0) {
						unreadMsgCount -= 1;
					}
				}
				return message;
			}
		}
		return null;
	}

	public List<EMMessage> getAllMessages() {

		// Loaded from the database once and wrapped as a synchronized list; later reads use the
		// cache.
		if (messages == null) {
			messages = Collections.synchronizedList(new ArrayList<EMMessage>());
			messages.addAll(EMMessageManager.getInstance().getMessageList(fullID));
		}

		return messages;

	}

	public int getMessagePosition(EMMessage message) {
		try {
			// Reads the messages field directly, so -1 is returned when the list has not been
			// loaded yet.
			for (EMMessage emMessage : messages) {
				if (message.getMsgId().equals(emMessage.getMsgId())) {
					return messages.indexOf(emMessage);
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	public String getCode() {
		return fullID;

	}

	/**
	 * 删除一条消息
	 * 
	 * @param messageId
	 */
	public void removeMessage(String messageId) {

		EMLog.d(TAG, "remove msg from conversation:" + messageId);
		// Walks backwards so removing an entry does not shift the indexes still to be visited; all
		// entries with the id are removed.
		for (int i = messages.size() - 1; i >= 0; i--) {
			EMMessage message = messages.get(i);
			if (message.getMsgId().equals(messageId)) {
				if (message.isUnread()) {
					message.setUnread(false);

					if (unreadMsgCount > 0) {
						unreadMsgCount -= 1;
					}
				}
				messages.remove(i);
				// 删除db中此消息
				EMMessageManager.getInstance().deleteMessage(messageId);
			}
		}
	}

	/**
	 * 清除此会话的所有消息
	 * 
	 */
	public void removeAllMessage() {

		EMMessageManager.getInstance().deleteAllMessage(fullID);

		if (messages != null) {
			messages.clear();
		}

	}
	
	/**
	 * 判断是否为群聊
	 */
	public boolean isGroup() {

		IDUtils.IDType type = IDUtils.getType(fullID);

		return type == IDUtils.IDType.TYPE_GROUP;

	}

	/**
	 * 判断是否为APP
	 * @return
     */
	public boolean isApp() {

		IDUtils.IDType type = IDUtils.getType(fullID);

		return type == IDUtils.IDType.TYPE_APP;

	}

	// 获取最后一条消息
	public EMMessage getLastMessage() {
		List<EMMessage> msgs = getAllMessages();
		if (msgs.size() > 0) {
			return msgs.get(msgs.size() - 1);
		}
		return null;
	}

	/**
	 * 清除当前会话的所有消息（包括DB，Memory）
	 *
	 */
	public void clear() {

		// Throws if messages were never loaded; removeAllMessage checks for null first.
		messages.clear();
		unreadMsgCount = 0;
		EMMessageManager.getInstance().deleteAllMessage(fullID);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * getNickname
	 * @return
     */

	public String getNickname() {
		if (this.nickname == null || this.nickname.length() == 0) {

			String origId = getCode();

			String nickname = EMMessageUtils.getNickname(origId);

			//昵称等于原ID时不缓存
			String originalCode = getOriginalCode();
			// A nickname equal to the raw id means no real name was found, so it is not cached and
			// the next call looks it up again.
			if(originalCode.equals(nickname)) {
				return nickname;
			}

			setNickname(nickname);
		}
		return this.nickname;
	}


	/**
	 * 获取原代码
	 * @return
     */
	private String getOriginalCode(){
		if(srcID == null){
			srcID = IDUtils.getId(getCode());
		}
		return srcID;
	}


	/**
	 * getType
	 * @return
     */
	public IDUtils.IDType getType() {
		return IDUtils.getType(getCode());
	}


	/**
	 * 置顶聊天
	 *
	 */
	public boolean isTopChat() {

		String id = getOriginalCode();

		IDUtils.IDType type = getType();
		if (type == IDUtils.IDType.TYPE_USER) {
			User user = EMContactManager.getContact(id);
			if (user != null) {
				return user.isTopChat();
			}
		} else if (type == IDUtils.IDType.TYPE_GROUP) {
			EMGroup group = EMGroupManager.getGroup(id);
			if (group != null) {
				return group.isTopCat();
			}
		} else if (type == IDUtils.IDType.TYPE_APP) {
			EMAppDef app = AppDefMgr.instance().getAppInCache(id);
			if (app != null) {
				return app.isTopChat();
			}
		}

		return false;
	}


	public boolean addCacheMessage(EMMessage message) {


		List<EMMessage> messages = getAllMessages();
		if(messages.size() > 0){
			EMMessage lastMsg = messages.get(messages.size()-1);
			if(lastMsg.getMsgId().equals(message.getMsgId())){
				return false;
			}
		}
		messages.add(message);
		return true;
	}


	/**
	 * Sort key: the last message time, or 0 with no messages, plus the pinned offset when the chat
	 * is pinned.
	 */
	public long getSort() {
		long msgTime = 0;
		EMMessage lastMessage = getLastMessage();
		if (lastMessage != null) {
			msgTime = lastMessage.getMsgTime();
		}
		boolean topChat = isTopChat();
		if (topChat) {
			msgTime += TOP_CHAT_FACTOR;
		}
		return msgTime;

	}


	public boolean hasRedFlag() {
		return redFlag;
	}

	public void setRedFlag(boolean redFlag) {
		this.redFlag = redFlag;
	}
}
