/*
 * Represents one chat message: sender and receiver contacts, a body with the type-specific
 * content, a status, a timestamp and a concurrent map of extra attributes. The factory methods
 * stamp the current user's full ID as the sender or the receiver. Direction, chat type and
 * conversation partner are derived by comparing those IDs with the signed-in user and by checking
 * ID prefixes. getBody links the body back to its owning message on each access. A private Parcel
 * constructor and CREATOR rebuild the id, time, attributes, contacts and body.
 */
package com.melmeza.echat.icbc.services.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.echat.icbc.applib.controller.HXSDKHelper;
import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息机制最小单位
 *
 */
public class EMMessage implements Cloneable {
	private static final String TAG = "msg";

    public enum ChatType {
		Chat, AppChat, GroupChat
	}

    /**
     * 消息状态
     *
     */
    public enum Status {
        /**
         * 消息发送成功，或接收成功。
         */
		SUCCESS,
        /**
         * 消息发送失败，或接收失败。
         */
		FAIL,
        /**
         * 消息正在发送或正在接收。
         */
		INPROGRESS,
        /**
         * 消息刚被创建出来，还没开始发。
         */
		CREATE
	}

    /**
     * 消息的产生方向。
     *
     */
	public enum Direct {
        /**
         * 发出消息。
         */
		SEND,
        /**
         * 接收消息。
         */
		RECEIVE
	}

    /**
     * 消息体现的类型。
     *
     */
	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD, SYSTEM, APP_RICHTEXT, HY_BIRDTEXT, RICHTEXT, NEWS_RICHTEXTLIST, NEWS_RICHTEXT, FLOW_RICHTEXT, CALENDAR_RICHTEXT, CARD
	};

    /**
     * 消息ID。
     */
	private String msgId;

	/**
	 * Every new message starts as CREATE until sending or receiving changes it.
	 */
	public Status status = Status.CREATE;

	private long msgTime;

    private String serverMessageId;
    private String conversationChatter;
    private boolean isListened;

	public boolean isAcked = false;
    /**
     * 对方是否已收到消息。
     */
	public boolean isDelivered = false;
    /**
     * 消息的通知标题。
     */
	private String notification = "";
	public transient int progress = 0;

    /**
     * 每个消息可以设置扩展属性，格式为: key-value
     */
	Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    /**
     * 消息是否已读。
     */
	transient boolean unread = true;

    /**
     * 是否离线。
     */
	transient boolean offline = false;

    /**
     * 谁发出的消息。
     */
	EMContact from;
    /**
     * 谁收到的消息。
     */
	EMContact to;

	private MessageBody body;

    public EMMessage() {
        // Defaults to creation time; the parcel constructor and setMsgTime overwrite it.
        msgTime = System.currentTimeMillis();
    }

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {

		@Override
		public EMMessage createFromParcel(Parcel source) {
			return new EMMessage(source);
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};

	/**
	 * Reads in a fixed order: id, time, attributes, from, to, body. Status, flags and notification
	 * are not restored and keep their field defaults.
	 */
	private EMMessage(Parcel parcel) {
		msgId = parcel.readString();
        msgTime = parcel.readLong();
		attributes = new ConcurrentHashMap<String, Object>();
		parcel.readMap(attributes, null);
		from = parcel.readParcelable(EMMessage.class.getClassLoader());
		to = parcel.readParcelable(EMMessage.class.getClassLoader());
		body = parcel.readParcelable(EMMessage.class.getClassLoader());
	}

	/**
	 * 获取消息产生的方向，判断发送者是否为本人。
	 */
	public Direct getDirect() {
        // Direction depends only on the sender: a from equal to the current user's full ID gives
        // SEND, and any other sender gives RECEIVE.
        String mCode = HXSDKHelper.getInstance().getUserCode();
		String mId = IDUtils.getFullId(mCode, IDUtils.IDType.TYPE_USER);

		String from = getFrom();
		if(from.equals(mId))
			return Direct.SEND;

		return Direct.RECEIVE;
	}

	/**
	 * 获得这个消息的类型。
	 */
	public Type getType() {
		// The type is delegated to the body, so a body must be added first.
		return getBody().getType();
	}

	/**
	 * Setting the back-reference on every call lets the body reach its message however it was
	 * attached; the result is null if no body was added.
	 */
	public MessageBody getBody(){
		if(body != null)
			body.setEMMessage(this);
		return body;
	}

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    /**
     * 创建一条消息。
     */
	public static EMMessage createSendMessage() {
		EMMessage msg = new EMMessage();
        String mCode = HXSDKHelper.getInstance().getUserCode();
		String mId = IDUtils.getFullId(mCode, IDUtils.IDType.TYPE_USER);

		msg.setFrom(mId);
		// Only outgoing messages get a generated ID here; createReceiveMessage leaves msgId null
		// for the caller to set.
		msg.setMsgId(EMMessageUtils.getUniqueMessageId());
		return msg;
	}

	public static EMMessage createReceiveMessage() {
		EMMessage msg = new EMMessage();
        String mCode = HXSDKHelper.getInstance().getUserCode();
        String mId = IDUtils.getFullId(mCode, IDUtils.IDType.TYPE_USER);
		// Only the receiver is set; the sender is left for the caller.
		msg.setTo(mId);
		return msg;
	}

    /**
     * 给消息添加MessageBody。
     */
	public void addBody(MessageBody body) {
		this.body = body;
	}

    /**
     * 返回这条消息是谁发出来的。
     * @return 消息的发送人。
     */
	public String getFrom() {
		return from == null ? null : from.getCode();
	}

    /**
     * The nickname is resolved in order: the contact's nick, then EMMessageUtils.getNickname
     * (cached onto the contact when found), then the raw code as a last resort.
     */
    public String getFromNickname(){
        String nickname = from.getNick();
        if(nickname == null || nickname.length() == 0) {
            nickname = EMMessageUtils.getNickname(getFrom());
            if(nickname != null)
                from.setNick(nickname);
            else
                nickname = from.getCode();
        }
        return nickname;
    }

	/**
	 * Each call replaces the contact with a fresh one holding only the code, so any nickname
	 * cached on the previous contact is lost.
	 */
	public void setFrom(String from) {
        EMContact contact = new EMContact();
        contact.setCode(from);
		this.from = contact;
	}

	public void setTo(String to) {
        EMContact contact = new EMContact();
        contact.setCode(to);
		this.to = contact;
	}

    /**
     * 返回这条消息是发给谁的。
     * @return 消息的接收人。
     */
	public String getTo() {
		return to == null ? null : to.getCode();
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getNotification() {
		return notification;
	}

    /**
     * 获取消息ID。
     */
	public String getMsgId() {
		return msgId;
	}

    /**
     * 自定义消息ID，需要保证ID唯一。
     */
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	@Override
	public String toString() {
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("msg{");
		strbuf.append("from:" + from.getCode());
		strbuf.append(", to:" + to.getCode());
		strbuf.append(" body:" + body.toString());
		return strbuf.toString();
	}

	/**
	 * 添加boolean类型的扩展属性。
	 *
	 * @param key
	 * @param value
	 */
	public void setAttribute(String key, boolean value) {
		// getBooleanAttribute casts the value stored under the key back to Boolean, so that key
		// must hold only Boolean values.
		attributes.put(key, new Boolean(value));
	}

    /**
     * 获取用户自定义属性。
     * @param key 属性名称 。
     * @param defaultValue 缺省值。
     * @return 返回用户定义的属性，如果不存在，则返回defaultValue。
     */
	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		if (attributes != null) {
			Boolean ret = (Boolean) attributes.get(key);
			if (ret != null) {
				return ret.booleanValue();
			}
		}
		return defaultValue;
	}

    public int describeContents() {
        return 0;
    }

    /**
     * 获取消息的类型，判断是否单聊，群聊，公众号聊。
     */
    public ChatType getChatType(){
        // Prefixes decide the type: a receiver starting with "g__" means GroupChat; otherwise a
        // sender starting with "a__APP^" means AppChat; anything else is Chat. For example, to
        // "g__42" gives GroupChat whoever sent it.
        return getTo().startsWith("g__") ? ChatType.GroupChat : getFrom().startsWith("a__APP^") ? ChatType.AppChat : ChatType.Chat;
    }

    public String getServerMessageId() {
        return serverMessageId;
    }

    public String getConversationChatter() {
        // Computed once and cached; a null or empty value triggers recomputation, and
        // setConversationChatter overrides it.
        if(conversationChatter == null || conversationChatter.length() == 0) {
            if(getChatType() == ChatType.GroupChat) {
                // For groups the conversation is the group ID in to, whatever the direction.
                conversationChatter = getTo();
            } else {
                //判断是否发送者，如果是，会话ID为接收方，反之，会话ID为发送方。
                String curCode = HXSDKHelper.getInstance().getUserCode();
                // from holds the full prefixed ID, so it is compared with the current user's full
                // ID.
                if (getFrom().equals(IDUtils.getFullId(curCode, IDUtils.IDType.TYPE_USER))) {
                    conversationChatter = getTo();
                } else {
                    conversationChatter = getFrom();
                }
            }
        }
        return conversationChatter;
    }

    public void setConversationChatter(String conversationChatter) {
        this.conversationChatter = conversationChatter;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares the attributes map, both contacts and the
        // body with the original.
        return super.clone();
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
    public boolean isListened() {
        return isListened;
    }

    public void setListened(boolean listened) {
        isListened = listened;
    }
}
