package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.dao.ConversationDao;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.dis.EMRedFlagEvent;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class EMConversationManager{
	
	private static final String TAG = EMConversationManager.class.getSimpleName();
	private static EMConversationManager instance = new EMConversationManager();
	
	private Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private boolean allConversationsLoaded = false;
	
	public static EMConversationManager getInstance(){
		return instance;
	}

	public Hashtable<String, EMConversation> getConversations(){
		return conversations;
	}
	
	public synchronized void loadAllConversations(){
		if(!allConversationsLoaded){
			conversations.clear();
			
			List<EMConversation> list = getDao().getConversationList();
			EMConversation cv;
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {

				cv = (EMConversation) iterator.next();
				conversations.put(cv.getCode(), cv);
			}
			
			allConversationsLoaded = true;
			
		}
	}

	public Hashtable<String, EMConversation> getConversationsForChat(){
		
		Hashtable<String, EMConversation> returnMap = new Hashtable<String, EMConversation>();
		
		EMConversation conversation;
		for(String key : conversations.keySet()){
			if (IDUtils.getType(key) == IDUtils.IDType.TYPE_APP){				
			} else {
				returnMap.put(key, conversations.get(key));
			}
		}
		
		//TASK_CHAT_SHOW_FLAG为true时，显示任务聊天入口
		if("true".equals(KeyValueMgr.getValue("TASK_CHAT_SHOW_FLAG"))){
			conversation = createTaskConversation();
			returnMap.put("TASK_CONVERSATION", conversation);
		}
		
		return returnMap;
	}
	
	public Hashtable<String, EMConversation> getConversationsForInfo(){
		
		Hashtable<String, EMConversation> returnMap = new Hashtable<String, EMConversation>();
		
		Collection<EMConversation> subCollect = new ArrayList();
		
		EMConversation conversation;
		boolean hasSubApp = false;
		for(String key : conversations.keySet()){
			if (key.startsWith("a__APP^")){
				EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(key));
				if (appDef == null || !appDef.isSub()) {
					returnMap.put(key, conversations.get(key));
				} else {
					hasSubApp = true;
					subCollect.add(conversations.get(key));
				}
			} 
		}
		
		if(hasSubApp){
			conversation = createSubConversation(subCollect);
			if(conversation != null){
				returnMap.put("APP_SUB_CHATTER", conversation);
			}
		}
		
		return returnMap;
	}

	public Hashtable<String, EMConversation> getSubConversations(){
		
		Hashtable<String, EMConversation> returnMap = new Hashtable<String, EMConversation>();
		for(String key : conversations.keySet()){
			if (key.startsWith("a__APP^")) {
				EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(key));
				if (appDef != null && appDef.isSub()) {  
					returnMap.put(key, conversations.get(key));
				}
			}
		}
		
		return returnMap;
	}

	private EMConversation createSubConversation(Collection<EMConversation> subCollect) {

		int unreadsum = 0;
		String message = null;
		long time = 0;
		EMConversation aConversation = null;
		
		if(subCollect == null || subCollect.size()==0){
			return null;
		}
		
		EMMessage tempMsg;
		for (EMConversation conv : subCollect) {
			unreadsum += conv.getUnreadMsgCount();
			tempMsg = conv.getLastMessage();
			if(tempMsg != null && time < tempMsg.getMsgTime()){
				time = tempMsg.getMsgTime();
				message = conv.getNickname() + "：" + tempMsg.getBody().getDigest();
			}
		}
		
		EMMessage tempMessage = new EMMessage();
		tempMessage.setFrom(System.currentTimeMillis()+"");
		tempMessage.setMsgTime(time);
		tempMessage.addBody(new TextMessageBody(message));
		
		aConversation = new EMConversation("APP_SUB_CHATTER");
		aConversation.setNickname(EChatApp.getInstance().getString(R.string.TAG_SUB));
		aConversation.setUnreadMsgCount(unreadsum);
		aConversation.addCacheMessage(tempMessage);
		
		return aConversation;
	}
	
	public EMConversation createTaskConversation(){
		EMConversation aConversation = new EMConversation("TASK_CONVERSATION");
		aConversation.setNickname(EChatApp.getInstance().getString(R.string.task_title));
		
		EMRedFlagEvent event = RedFlagEventMgr.instance().find("TASK");
		String message = "";
		long time = 0;
		if(event!=null){
			message = event.getContent();
			
			try{
				time = Long.parseLong(event.getTime());
			}catch(Exception e){
				//没有消息
			}
			
			aConversation.setUnreadMsgCount(event.getUnread());
			aConversation.setRedFlag(event.hasRedFlag());
		}
		
		EMMessage tempMessage = new EMMessage();
		tempMessage.setFrom(System.currentTimeMillis()+"");
		tempMessage.setMsgTime(time);
		tempMessage.addBody(new TextMessageBody(message));
		aConversation.addCacheMessage(tempMessage);
		
		return aConversation;
	}
	
	public EMConversation getConversation(String fullId){
		
		EMLog.d(TAG, "get conversation for user:"+fullId);
		
		EMConversation conversation = conversations.get(fullId);
		if(conversation == null){
			conversation = new EMConversation(fullId);
			getDao().saveConversation(conversation);
			conversations.put(conversation.getCode(), conversation);
		}
		return conversation;
	}
	
	public ConversationDao getDao(){
		return new ConversationDao();
	}
	
	public boolean deleteConversation(String username){
		return deleteConversation(username, false);
	}
	
	public boolean deleteConversation(String username, boolean isGroup){
		
		EMLog.d(TAG, "remove conversation for user: "+username);
		getDao().deleteConversation(username);
		conversations.remove(username);
		
		return true;
	}
	
	public boolean clearConversation(String fullId){
		
		EMLog.d(TAG, "clear conversation for user: "+fullId);
		
		EMConversation conversation = getConversation(fullId);
		conversation.removeAllMessage();
		
		return true;
	}
	
	public void addMessage(EMMessage message){
		// the user's own messages (replayed at login, or sent from his other device) are not unread
		addMessage(message, message.getDirect() == EMMessage.Direct.RECEIVE, false);
	}
	
	public void addMessage(EMMessage message, boolean incrementUnread, boolean sendBroadcast){
		String chatter = message.getConversationChatter();
		
		EMConversation conversation = getConversation(chatter);
		conversation.addMessage(message, incrementUnread);
		
		if(incrementUnread){
			getDao().incrementUnreadMsgCount(chatter, 1);
		}
		
		if (sendBroadcast){
			EMNotifier.getInstance(EChatApp.getInstance().getBaseContext()).sendBroadcast(message);
		}
	}
	
	public void saveMessage(EMMessage message){
		EMLog.d(TAG, "save message:"+message.getMsgId());
		addMessage(message);
	}
	
	public synchronized void clear(){
		if(conversations != null)
			conversations.clear();
		allConversationsLoaded = false;
	}

	public void markMsgAllRead(String conversationCode) {
		EMConversation conversation = new EMConversation(conversationCode);
		conversation.setUnreadMsgCount(0);
		getDao().saveConversation(conversation);
	}
}
