/*
 * Abstract base for every chat message payload type. Subclasses supply the message type,
 * notification digest, row view and serialized string, and may narrow the long-press menu. Each
 * body holds back-references to its EMMessage and EMConversation, which must be set before
 * rendering, because direction, status, ids and timestamps are all read through them. Shared
 * helpers fill in nickname, avatar and timestamp, attach the long-press menu and show send status.
 * Showing the status of an outgoing message still in CREATE starts its asynchronous send, which
 * moves the status to INPROGRESS under a lock on the message and then to SUCCESS or FAIL in the
 * send callbacks.
 */
package com.melmeza.echat.icbc.services.msg;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.GroupDetailsActivity;
import com.melmeza.echat.icbc.chatui.dialog.ChatMsgMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.EMMenu;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMMessageManager;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.Date;
import java.util.Map;
import java.util.Timer;

/**
 * 说明：消息内容类型视图抽象类
 */
public abstract class MessageBody implements Parcelable {
	private static final long SEND_DATA_TIME_OUT = 10000L;
	private static final String TAG = "MessageBody";
	/**
	 * Set through setEMMessage before any view or direction method is called; isReceived and the
	 * view helpers use it without a null check.
	 */
	private EMMessage emMessage = null; //指向消息本身
	/**
	 * Used by showBaseInfo to look up the previous message's time for every position after the
	 * first.
	 */
	private EMConversation conversation = null; //指向会话
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private Map<String, Timer> timers = null;

	/**
	 * 获取消息的类型
	 * @return
	 */
	public abstract EMMessage.Type getType();
	
	/**
	 * 显示到通知栏/摘要中的文字
	 * @return
	 */
	public abstract String getDigest();
	
	/**
	 * 根据消息的类型，构造出View对象
	 * @param activity 传递activity的对象
	 * @param convertView 重用convertView
	 * @param position 消息索引
	 * @return
	 */
	public abstract View getView(final ChatActivity activity, View convertView, int position);

	/**
	 * 转换为字串风格
	 * @param isSend
	 * @return
	 */
	public abstract String toSerialized(boolean isSend);
	
	/**
	 * 获取菜单类型
	 * @return
	 */
	public EMMenu.Type[] getMenuTypes() {
		// Default long-press menu; subclasses override it, as the mail body does to drop TRANS.
		return new EMMenu.Type[] { EMMenu.Type.TRANS,EMMenu.Type.DELETE,EMMenu.Type.MORE };
	}
	
	/**
	 * 获取消息方向
	 * @return
	 */
	public boolean isReceived(){
		// Any direction other than RECEIVE counts as sent, which decides the layout used and
		// whether send status is shown.
		return getEMMessage().getDirect() == EMMessage.Direct.RECEIVE;
	}

	/**
	 * 设置长按事件
	 */
	protected void setOnLongClickListener(final ChatActivity activity, final View view, final int position){
		// The listener returns true to consume the long press, so no click follows it. A new menu
		// dialog is built for each press, using this message and its list position.
		view.setClickable(true);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ChatMsgMenuDialog dialogForMenu = new ChatMsgMenuDialog(activity, getEMMessage(), position);
				dialogForMenu.render();
				return true;
			}
		});
	}

	public EMMessage getEMMessage() {
		return emMessage;
	}
	public void setEMMessage(EMMessage message){
		this.emMessage = message;
	}
	public EMConversation getConversation() {
		return conversation;
	}
	public void setConversation(EMConversation conversation) {
		this.conversation = conversation;
	}

	public Map<String, Timer> getTimers() {
		return timers;
	}

	public void setTimers(Map<String, Timer> timers) {
		this.timers = timers;
	}

	/**
	 * 发送消息
	 * @param activity
	 * @param staus_iv 发送状态图标
	 * @param pb 发送进度条
	 */
	protected void sendMsgInBackground(final ChatActivity activity,final ImageView staus_iv, final ProgressBar pb) {
		staus_iv.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);
		final EMMessage msg = getEMMessage();
		// 如果是发送过程中点击的重发，要检查有没有在发送中
		// 否则不会重发
		synchronized(msg){
			if(msg.status!=EMMessage.Status.CREATE){
				//此信息正在发送中，请稍等，如要重发，上级必须丢弃消息，再重新发送
				return;
			}
			msg.status = EMMessage.Status.INPROGRESS;
		}
		// 调用sdk发送异步发送方法
		EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {
			@Override
			public void onSuccess() {
				// The status is set before the list refresh so the rebound row shows SUCCESS; the
				// message is then saved through the message manager.
				msg.status = EMMessage.Status.SUCCESS;
				updateSendedView(activity);
				EMMessageManager.getInstance().updateMessage(msg);
			}
			@Override
			public void onError(int code, final String error) {
				msg.status = EMMessage.Status.FAIL;
				// After an error the status is FAIL, so this shows the retry icon; the call is
				// posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.showShortMsg(error);
						showSendStatus(activity, staus_iv, pb);
					}
				});
			}
			@Override
			public void onTimeout(String messageId) {
				// On timeout the progress bar is swapped for the status icon directly, not through
				// showSendStatus, before the callback's default timeout handling runs.
				msg.status = EMMessage.Status.FAIL;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						pb.setVisibility(View.GONE);
						staus_iv.setVisibility(View.VISIBLE);
					}
				});
				super.onTimeout(messageId);
			}
			@Override
			public void onProgress(int progress, String status) {}
		});
	}

	protected void showSendStatus(final ChatActivity activity,final ImageView staus_iv, final ProgressBar pb) {
		// Only outgoing messages show status. SUCCESS hides both views, FAIL shows the icon and
		// INPROGRESS shows the bar. Any other status, such as CREATE, starts sending, so binding a
		// newly created outgoing message sends it.
		if (!isReceived()) {
			switch (getEMMessage().status) {
				case SUCCESS:
					pb.setVisibility(View.GONE);
					staus_iv.setVisibility(View.GONE);
					break;
				case FAIL:
					pb.setVisibility(View.GONE);
					staus_iv.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS:
					pb.setVisibility(View.VISIBLE);
					staus_iv.setVisibility(View.GONE);
					break;
				default:
					sendMsgInBackground(activity,staus_iv, pb);
					break;
			}
		}
	}

	/**
	 * 更新发送的view状态
	 */
	private void updateSendedView(final ChatActivity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// send success
				if(getEMMessage().status == EMMessage.Status.SUCCESS){
				}else if(getEMMessage().status == EMMessage.Status.FAIL){
					activity.showLongMsg(activity.getString(R.string.send_fail)
							+activity.getString(R.string.connect_failuer_toast));
				}
				// Runs for every outcome and rebinds all rows, so showSendStatus reflects the new
				// status.
				activity.getAdapter().notifyDataSetChanged();
			}
		});
	}

	/**
	 * 初始化信息基本信息（昵称、头像、时间）
	 * @param activity
	 * @param position
	 * @param nicknameView
	 * @param head_iv
	 * @param timestamp
	 */
	protected void showBaseInfo(final ChatActivity activity, int position, TextView nicknameView, ImageView head_iv, TextView timestamp){
		IDUtils.IDType chatterType = IDUtils.getType(getEMMessage().getConversationChatter());
		//为nickname赋值
		if(chatterType == IDUtils.IDType.TYPE_GROUP && nicknameView != null){
			nicknameView.setText(getEMMessage().getFromNickname());
			nicknameView.setVisibility(View.VISIBLE);
		}
		//显示头像，并设置点击和长按事件
		if(head_iv != null){
			String from = getEMMessage().getFrom();
			// The avatar URL is built from the sender's full id and its type.
			String uri = ImageUtils.getIconUrl(from,IDUtils.getType(from));
			ImageLoaderService.getInstance().displayImage(uri, head_iv,
					ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
			head_iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String from = getEMMessage().getFrom();
					IDUtils.IDType chatterType = IDUtils.getType(from);
					String code = IDUtils.getId(from);
					// Tapping opens the contact page for a user sender or the group page for a
					// group sender, passing the bare id; other types do nothing.
					if(chatterType == IDUtils.IDType.TYPE_USER){
						Intent intent = new Intent(activity, ContactDetailActivity.class).putExtra("userId",code);
						activity.startActivity(intent);
					}else if(chatterType == IDUtils.IDType.TYPE_GROUP){
						Intent intent = new Intent(activity, GroupDetailsActivity.class).putExtra("groupId",code);
						activity.startActivity(intent);
					}
				}
			});
			head_iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String from = getEMMessage().getFrom();
					IDUtils.getType(from);
					String code = IDUtils.getId(from);
					// Long-pressing the avatar passes the sender's bare id to the activity.
					activity.replyLongClick(code);
					return true;
				}
			});
		}
		//为timestamp赋值，同时设置其可视状态
		if(timestamp != null){
			String nowTime = DateUtils.getTimestampString(new Date(getEMMessage().getMsgTime()));
			// The first row always shows its time. Later rows hide it when DateUtils.isCloseEnough
			// says it is near the previous message; for example, row 5 is compared with
			// conversation message 4, so list positions must match conversation indexes.
			if (position == 0) {
				timestamp.setText(nowTime);
				timestamp.setVisibility(View.VISIBLE);
			} else {
				DateUtils.getTimestampString(new Date(getConversation().getMessage(position - 1).getMsgTime()));
				if (DateUtils.isCloseEnough(getEMMessage().getMsgTime(),
						getConversation().getMessage(position - 1)
								.getMsgTime())) {
					timestamp.setVisibility(View.GONE);
				} else {
					timestamp.setText(nowTime);
					timestamp.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	protected static String getString(int resourceId){
		// Resources come from the application context, so digests can be built without an
		// activity; EChatApp.applicationContext must already be set.
		return EChatApp.applicationContext.getResources().getString(resourceId);
	}

	/**
	 * 消息视图holder基类，子类可添加自己的控件字段
	 */
	public static class MessageHolder{
		/**
		 * The direction the row layout was inflated for; subclasses compare it with isReceived
		 * before reusing a holder.
		 */
		public boolean isReceived;
		/**
		 * Id of the message currently bound to this row, set again on each bind.
		 */
		public String _PK_;
		public TextView nicknameView;
		public TextView timestamp;
		public ImageView head_iv;
		public ProgressBar pb;
		public ImageView staus_iv;
		public ImageView more_select_box;	//多选框
	}
}
